// Stand-in for android-gif-drawable's GifIOException (pl.droidsonroids.gif): the served library
// (1.2.x) carries Android-only native code and can't load here. The error a GIF decoder reports.
package pl.droidsonroids.gif;

import java.io.IOException;

public class GifIOException extends IOException {
    public final int errorCode;

    public GifIOException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
