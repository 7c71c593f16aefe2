/*
 * Declares a marker annotation with no members, kept at runtime so reflection can read it.
 */
package layout.ae.resourcemanage.mode

@Retention(AnnotationRetention.RUNTIME)
annotation class ResizeType
