/*
 * Declares a private log tag under the JVM class name Pure3DModelStateKt.
 */
@file:JvmName("Pure3DModelStateKt")

package com.airbnb.lottie.persist

private val TAG: String = "Pure3DModelState"
