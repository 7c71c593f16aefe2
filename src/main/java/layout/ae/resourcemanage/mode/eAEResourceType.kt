/*
 * Declares a marker with no members for parameters and fields, dropped after compilation.
 */
package layout.ae.resourcemanage.mode

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.SOURCE)
annotation class eAEResourceType
