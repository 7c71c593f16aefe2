package app.render

import app.graph.MaskNode
import com.airbnb.lottie.model.layer.BaseLayer

/**
 * Mask node that keeps a reference to its source layer.
 */
class MaskLayerRef(name: String, val renderLayer: BaseLayer):MaskNode(name)
