/*
 * Declares a scene host that exposes its world coordinates, reads a view tree into a bitmap under
 * a cancel token, and turns a texture into a bitmap. It also sets the background and loads an
 * environment with intensity and rotation.
 */
package animation.keyframe

import android.content.Context
import android.graphics.Bitmap
import app.graph.ViewNode
import app.util2.CancelToken
import com.airbnb.lottie.model.DrawRequest
import com.google.android.filament.Texture
import java.util.concurrent.ExecutionException

interface SceneHost {

    val coordinates: WorldCoordinates

    /**
     * Callers must handle an interrupted wait or a failed task, because both checked exceptions
     * are declared.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun readTree(sceneTree: ViewNode, bitmap: Bitmap, cancelToken: CancelToken): Boolean;

    fun readTexture(texture: Texture, convertY: Boolean = false): Bitmap

    fun setBackground(background: DrawRequest?)

    fun getContext(): Context

    fun loadEnvironment(fullpath: String?, intensity: Float, rotation: Float)

}
