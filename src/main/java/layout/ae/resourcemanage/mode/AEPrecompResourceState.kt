/*
 * Serializable description of a precomposition resource. It defines no equals or hashCode, so
 * instances compare by identity.
 */
package layout.ae.resourcemanage.mode

import java.io.Serializable

import layout.ae.resourcemanage.ui.CropInfo

/**
 * AE Precomp 资源
 */
class AEPrecompResourceState : Serializable {
    var path: String = ""
    var width = 0//合成的宽
    var height = 0//合成的高
    var fps = 0f//合成的帧率
    var totalTime = 0L//合成的总时长
    var layerId = 0
    var cropInfo: CropInfo? = null

    var name: String = ""
}
