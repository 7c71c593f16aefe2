/*
 * Stand-in for the app's own native library (the native methods of com.elrirel.natives.NativeMethods),
 * which is not in the tree and can't be had. A Robolectric shadow, named by `shadows=` in
 * robolectric.properties: each member below does the work that its name, parameters and callers say,
 * in Java over the bitmaps' pixels and the files. Native methods that no member here implements answer
 * 0, false or null, as instrumentation makes them.
 */
package com.elrirel.shadows;

import com.elrirel.natives.NativeMethods;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeMethods.class)
public class ShadowNativeMethods {

    // ---- works' pages ----

    // ---- video and audio ----
}
