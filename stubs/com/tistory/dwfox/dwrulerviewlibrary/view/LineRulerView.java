// Stand-in for DWRulerView's LineRulerView (com.tistory.dwfox.dwrulerviewlibrary): the library is
// served only by JitPack, not Maven Central. Only its label callback is used, under the obfuscated
// name a_2: it turns a ruler position into the text shown under that tick.
package com.tistory.dwfox.dwrulerviewlibrary.view;

public final class LineRulerView {
    private LineRulerView() {
    }

    public interface a_2 {
        String a(int value);
    }
}
