/*
 * Declares a class whose values() method throws NullPointerException on every call.
 */
package app.data

class FloatArrayStubX {
    fun values():FloatArray = throw NullPointerException()
}
