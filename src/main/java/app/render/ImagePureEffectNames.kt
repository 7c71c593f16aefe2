/*
 * Tag string that the mask effect node passes to AppLogger.
 */
package app.render

val imagePureEffectName="ImagePureEffect"
