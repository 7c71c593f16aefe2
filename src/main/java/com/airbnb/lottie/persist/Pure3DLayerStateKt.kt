/*
 * Declares only a file-private log tag constant for this package.
 */
package com.airbnb.lottie.persist

private const val TAG = "Pure3DLayerState"
