/*
 * Declares a class whose values() method throws NullPointerException on every call.
 */
package app.data

class FloatArrayStubZ {
    fun values():FloatArray = throw NullPointerException()
}
