/*
 * A single-method interface over three nullable arguments, usable as a Kotlin lambda.
 */
package app.async

fun interface TriFunction2<TOut,T1,T2,T3> {
    fun apply(t1:T1?,t2:T2?,t3:T3?):TOut
}
