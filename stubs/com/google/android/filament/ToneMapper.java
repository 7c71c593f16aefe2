// Stand-in for Filament (com.google.android.filament), the renderer: its artifacts are not served
// by Maven Central, and its native engine loads only on Android. A plain stand-in that lets the
// app's code run: objects keep what they are given; nothing is drawn.
package com.google.android.filament;

public class ToneMapper {
    ToneMapper() {
    }

    public static class Linear extends ToneMapper {
    }

    public static class ACES extends ToneMapper {
    }

    public static class Filmic extends ToneMapper {
    }

    public static class Agx extends ToneMapper {
    }
}
