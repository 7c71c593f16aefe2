/*
 * Declares a class whose values() method throws NullPointerException on every call.
 */
package app.data

class FloatArrayStubV {
    fun values():FloatArray = throw NullPointerException()
}
