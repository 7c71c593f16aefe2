// Stand-in for Filament's utils (com.google.android.filament.utils): not served by Maven Central,
// native on Android only. A four-component float vector.
package com.google.android.filament.utils

data class Float4(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f, var w: Float = 0f)
