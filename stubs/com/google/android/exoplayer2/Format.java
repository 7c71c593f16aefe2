// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2) at the 2.8/2.9 API the app is written
// for: Maven Central serves only 2.14 and later, which lack it. The format of a media stream, as far as the app names it.
package com.google.android.exoplayer2;

public final class Format {
    public final String sampleMimeType;

    public Format(String sampleMimeType) {
        this.sampleMimeType = sampleMimeType;
    }

    @Override
    public String toString() {
        return "Format(" + sampleMimeType + ")";
    }
}
