/*
 * String tags that choose which item kind the fragment shows.
 */
@file:JvmName("SelectionKinds")

package app.calvivo

val aeLayerKind = "aelayer"
val transitionKind = "transition"
