/*
 * Holds three integer constants whose values match their names: 0, 1 and 2.
 */
package app.constants

object StateCodes {
    const val zero = 0
    const val one = 1
    const val two = 2}
