/*
 * Adds a float matrix and writable width and height to a sized node. Each setter marks a state bit
 * only when the new value differs.
 */
package app.graph

//one buffer version
abstract class BufferedSizedNode(id: Long, name: String, width: Int, height: Int):SizedNode(id,name,width, height) {

    var matrix = FloatArray(0)
        set(value) {
            // The arrays are compared by content, so assigning an equal array, even a new
            // instance, sets no bit.
            if (!field.contentEquals(value)) {
                field = value
                setState(NodeStates.TEXT_TRANSFORM_BIT)
            }
        }

    init {
        // start from the identity transform
        matrix = createIdentityMatrix()
    }

    /**
     * Starts from SizedNode's width, and the setter replaces only this field, never SizedNode's
     * stored value.
     */
    override var width: Int = super.width
        set(value) {
            if (field != value) {
                setState(NodeStates.TEXTURE_BIT)
                field = value
            }
        }

    override var height: Int = super.height
        set(value) {
            if (field != value) {
                setState(NodeStates.TEXTURE_BIT)
                field = value
            }
        }
}
