package app.model3d

/**
 * Face indexes of an extruded 3D layer, in the order Model3DLayer.isFaceActive and the per-face
 * material arrays use them.
 */
object Face {
    const val FRONT = 0
    const val BACK = 1
    const val LEFT = 2
    const val RIGHT = 3
    const val TOP = 4
    const val BOTTOM = 5
}
