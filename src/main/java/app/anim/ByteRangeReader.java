/*
 * Reads bytes into a buffer, within a range set by setRange.
 */
package app.anim;

public interface ByteRangeReader {
    int read( byte[] buffer, int offset, int length) ;
    void setRange(long s,long e);
}
