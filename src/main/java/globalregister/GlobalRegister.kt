package globalregister

/**
 * A container view that hands each touch gesture to one of the editors registered with it.
 */
interface GlobalRegister {
    fun register(view: TouchEditor)
}
