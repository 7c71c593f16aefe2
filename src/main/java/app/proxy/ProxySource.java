/*
 * Declares a seekable byte source that reads into buffers, reports its length and closes.
 */
package app.proxy;

import com.danikula.videocache.ProxyCacheException;

public interface ProxySource {

    void seek(long position) throws ProxyCacheException;

    int read(byte[] inputBuffer) throws ProxyCacheException;

    void close() throws ProxyCacheException;

    long length() throws ProxyCacheException;
}
