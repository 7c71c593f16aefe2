package app.graph

object NodeStates {
    const val TEXTURE_WRAP_BIT = 0
    const val TEXT_TRANSFORM_BIT = 1
    const val TRANSFORM_BIT = 2 // transform matrix is changed
    const val MESH_BIT = 3 // geometry model is changed
    const val MATERIAL_BIT = 4 // material is changed
    /**
     * Set on each dependent when any node it depends on changes state.
     */
    const val CHILD_BIT = 5 // children are changed

    const  val PARAMETER_BIT = 6 //  Parameters have changed


    const val CAMERA_BIT = 8
    const val LIGHT_BIT = 9
    const val TEXTURE_BIT = 10 // texture is ready/changed
    const val MASK_BIT = 11 // view mask changed
    const val EFFECT_BIT = 12 // effect is changed

    const val ENTITY_GROUP_CHANGED_BIT = 13


    const val TWO_SIDE_RENDER_BIT = 14
    const val ENTITY_CHANGED_BIT = 15

    const val layerBit = 16 // layer visibility, order, mask, edit state or enabled flag changed


    // readable names of the state bits, indexed by bit
    val stateNames = arrayListOf<String>(
        "TextureWrap",
        "TextTransform",
        "Transform",
        "Mesh",
        "Material",
        "Child",
        "Parameter",
        "Dependency",
        "Camera",
        "Light",
        "Texture",
        "Mask",
        "Effect",
        "EntityGroupChanged",
        "twosiderender",
        "entity changed",
        "Layer"
    )


    const val TAG = "Node"
}
