/*
 * Holds the fixed type-name string for the composite texture node.
 */
package app.render

object CompositeNodeName {
        val typeName:String = "CompositeTextureNode"
}
