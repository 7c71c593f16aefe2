package app.render

import app.graph.MaskNode
import com.airbnb.lottie.model.layer.b_2

/**
 * Mask node that keeps a reference to its source layer.
 */
class MaskLayerRef(name: String, val renderLayer: b_2):MaskNode(name)
