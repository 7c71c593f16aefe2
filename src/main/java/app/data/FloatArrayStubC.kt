/*
 * Declares a class whose values() method throws NullPointerException on every call.
 */
package app.data

class FloatArrayStubC {
    fun values():IntArray = throw NullPointerException()
}
