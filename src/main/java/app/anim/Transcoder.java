/*
 * Writes data read from a ByteRangeReader to a stream and reports success.
 */
package app.anim;

import java.io.OutputStream;

public interface Transcoder {
    boolean write(ByteRangeReader reader, OutputStream out) ;
}
