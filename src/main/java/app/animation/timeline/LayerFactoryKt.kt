package app.animation.timeline

import com.airbnb.lottie.model.pure3d.GlbModel
import com.airbnb.lottie.model.layer.Pure3DLayer
import com.airbnb.lottie.model.layer.Pure3DMeshModel
import com.airbnb.lottie.model.layer.Pure3DModel
import com.elrirel.utils.FileUtils

/** create the appropriate 3d layer component according to the file extension. */
fun createLayer(fullpath: String, layer: Pure3DLayer): Pure3DModel {
    val ext = FileUtils.getFileExt(fullpath)
    // The match is exact, so a differently cased extension such as "GLB" falls to the default
    // layer.
    return if (ext == "glb") {
        GlbModel(layer)
    } else {
        Pure3DMeshModel(layer)
    }
}
