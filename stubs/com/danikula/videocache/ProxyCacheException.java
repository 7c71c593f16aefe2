// Stand-in for AndroidVideoCache's ProxyCacheException (com.danikula.videocache): the library is
// not served by Maven Central. The error a proxy cache source throws.
package com.danikula.videocache;

public class ProxyCacheException extends Exception {
    public ProxyCacheException(String message) {
        super(message);
    }

    public ProxyCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
