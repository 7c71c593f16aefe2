/*
 * Marks fields and parameters that hold a goods status; it is kept only in source.
 */
package layout.ae.goods.base

@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.SOURCE)
annotation class GoodsStatus
