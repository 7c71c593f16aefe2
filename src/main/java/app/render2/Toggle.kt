/*
 * Internal contract for anything that reports an on/off state through isOn.
 */
package app.render2

internal interface Toggle {
    fun isOn(): Boolean
}
