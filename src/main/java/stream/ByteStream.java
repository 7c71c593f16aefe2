/*
 * A source that is read one byte at a time and checked with hasMore.
 */
package stream;

import java.io.IOException;

public interface ByteStream {
    boolean hasMore() throws IOException;
    byte nextByte() throws IOException;
}
