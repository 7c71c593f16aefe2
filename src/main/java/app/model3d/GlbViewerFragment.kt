/*
 * Displays a GLB file, whose path and title come from fragment arguments, in a Filament
 * ModelViewer drawn on a SurfaceView. onCreateView inflates the page and calls setupViewer, which
 * creates the viewer, loads image-based lighting and reads the file into a direct buffer. It then
 * loads variant 0 and, if the file lists variants, wires a button whose picker reloads that same
 * buffer. A Choreographer frame callback posted in onResume and removed in onPause and
 * onDestroyView drives rendering, and onDestroyView also drops the viewer and dismisses any open
 * picker.
 */
package app.model3d

import analytics.AppSetting
import android.app.Dialog
import android.os.Bundle
import android.view.Choreographer
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.base.PageTrackingFragment
import app.render2.FileBytesLoader
import app.render2.GlbDocument
import app.ui.ToastUtils
import app.util2.AppLogger
import com.google.android.filament.utils.KTXLoader
import com.google.android.filament.utils.ModelViewer
import com.google.android.filament.utils.Utils
import com.elrirel.R
import com.elrirel.utils.FileUtils
import java.nio.Buffer
import java.nio.ByteBuffer
import layout.ae.ui.pure3d.showVariantDialog

class GlbViewerFragment : PageTrackingFragment("GLB查看页面") {

    /**
     * Filament 模型查看器
     */
    private var viewer: ModelViewer? = null

    /**
     * 前台展示用控件
     */
    private var surfaceView: SurfaceView? = null

    /**
     * 变体选择弹窗引用，弹窗在用户点击 variant 按钮后创建，
     * 页面销毁时需要 dismiss 它。
     */
    private var variantDialog: Dialog? = null

    private val choreographer = Choreographer.getInstance()
    private val frameCallback = ModelFrameCallback()

    private inner class ModelFrameCallback : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // Reposting first keeps the loop alive even while viewer is null; it stops only when
            // the callback is removed.
            choreographer.postFrameCallback(this)
            if (viewer == null) {
                return
            }
            val viewer = viewer as ModelViewer
            viewer.animator?.apply {
                if (animationCount > 0) {
                    val nanosPerSecond = 1_000_000_000f
                    val start = animationStartNanos
                    // Time runs from the last successful load, and the modulo loops only animation
                    // 0: with a 2 s duration and 5.5 s elapsed, it is applied at 1.5 s.
                    val elapsedSeconds = (frameTimeNanos - start) / nanosPerSecond
                    applyAnimation(0, elapsedSeconds % getAnimationDuration(0))
                }
                // Bone matrices are updated even when the model has no animations.
                updateBoneMatrices()
            }
            viewer.render(frameTimeNanos)
        }
    }

    /**
     * Reset by loadModelVariant on each successful load, so switching variants restarts the
     * animation from zero.
     */
    private var animationStartNanos = System.nanoTime()

    /**
     * Yields an empty string when the argument is missing, which onCreateView treats as an
     * unreadable file.
     */
    val glbPath: String
        get() {
            arguments?.getString("glb_path")?.let { return it }
            return ""
        }

    /**
     * 标题
     */
    private val viewTitle: String
        get() {
            arguments?.getString("view_title")?.let { return it }
            return ""
        }

    companion object {
        init {
            // A failure here is logged and swallowed, so the class still initializes.
            runCatching {
                Utils.init()
            }.onFailure { AppLogger.error("GlbViewerFragment", it) }
        }
    }

    private fun setupViewer(variantButton: View) {
        // Without a surface from onCreateView this does nothing.
        if (surfaceView == null) return
        val surfaceView = surfaceView as SurfaceView
        val viewer = ModelViewer(surfaceView)
        this.viewer = viewer
        configureClearOptions(viewer.renderer)
        //触摸旋转
        surfaceView.setOnTouchListener(viewer)
        //加载环境光
        kotlin.runCatching {
            val context = requireContext()
            val iblData = FileBytesLoader.load("envs/default_env/default_env_ibl.ktx", context)
            val iblBuffer = iblData
            val engine = viewer.engine
            val sceneLight = KTXLoader.createIndirectLight(engine, iblBuffer)
            sceneLight.intensity = 30_000f
            viewer.scene.indirectLight = sceneLight
        }.onFailure { AppLogger.error("GlbViewerFragment", it) }

        val path = glbPath
        val bytes = FileUtils.readFileBytes(path)
        val buffer = ByteBuffer.allocateDirect(bytes.size).apply {
            put(bytes)
        }

        //模型数据保存在直接缓冲区中，切换变体时复用
        if (!loadModelVariant(buffer, viewer, 0)) {
            // Caught by the runCatching in onCreateView, which logs it and shows the failure
            // toast.
            throw IllegalStateException("Unable to load GLB resources");
        }

        // Show variant picker when model has variants
        val document = GlbDocument.fromBytes(bytes)
        // A document that fails to parse yields no variants, so the button keeps its layout
        // visibility and gets no listener.
        val variants = document?.getVariantNames() ?: emptyList()
        if (variants.isNotEmpty()) {
            // Captured by the click listener, so the selection persists across every picker opened
            // for this viewer.
            var currentVariant = 0
            variantButton.visibility = View.VISIBLE
            variantButton.setOnClickListener {
                val dialog = showVariantDialog(
                    requireContext(), variants, currentVariant,
                ) { index ->
                    if (index != currentVariant && this@GlbViewerFragment.viewer === viewer) {
                        if (loadModelVariant(buffer, viewer, index)) {
                            currentVariant = index
                        } else {
                            // Reloads the previous variant so the scene is not left empty; the
                            // result of this reload is not checked.
                            loadModelVariant(buffer, viewer, currentVariant)
                            ToastUtils.showShortToast(
                                requireContext(), getString(R.string.model3dgen_failed)
                            )
                        }
                    }
                }
                dialog.setOnDismissListener {
                    // Clears the field only if it still holds this dialog, so an older dialog's
                    // dismissal cannot drop a newer one.
                    if (variantDialog === dialog) variantDialog = null
                }
                variantDialog = dialog
            }
        }
    }

    /**
     * 在同一个缓冲区加载模型: 重置 buffer 游标,loadModelGlb(buffer, variantIndex - 1),
     * 并更新 animationStartNanos
     * @param buffer 传入的glb文件数据
     * @param viewer 模型查看器
     * @param variantIndex 变体索引
     * @return loadModelGlb()的结果
     */
    private fun loadModelVariant(
        buffer: ByteBuffer, viewer: ModelViewer, variantIndex: Int
    ): Boolean {
        (buffer as Buffer).rewind()
        // Picker index i is passed as i - 1, so the initial load with 0 passes -1.
        if (!viewer.loadModelGlb(buffer, variantIndex - 1)) {
            return false
        }
        // Rescaling to a unit cube gives every variant the same framing.
        viewer.transformToUnitCube()
        animationStartNanos = System.nanoTime()
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        if (!Model3DUtils.isNotGPlay(AppSetting.isGooglePlay())) {
            // On the blocked platform the page removes itself and returns an empty placeholder
            // view.
            activity?.supportFragmentManager?.popBackStack()
            return View(requireContext())
        }
        val view = inflater.inflate(R.layout.fragment_glb_viewer, container, false)
        view.findViewById<View>(R.id.back).setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }
        view.findViewById<TextView>(R.id.title).text = viewTitle
        surfaceView = view.findViewById(R.id.glb_surface)
        val path = glbPath
        // A missing or unreadable file only shows the redownload toast; no viewer is created, so
        // the frame callback returns early each frame.
        if (path.isNullOrEmpty() || !FileUtils.isReadableFile(path)) {
            ToastUtils.showShortToast(requireContext(), getString(R.string.model3dgen_redownload))
        } else {
            runCatching {
                val variantButton = view.findViewById<View>(R.id.glb_variants)
                setupViewer(variantButton)
            }.onFailure { AppLogger.error("GlbViewerFragment", it) }.onFailure {
                ToastUtils.showShortToast(requireContext(), getString(R.string.model3dgen_failed))
            }
        }
        return view
    }

    override fun onDestroyView() {
        // Removing the callback before clearing viewer stops rendering against the destroyed
        // surface.
        choreographer.removeFrameCallback(frameCallback)
        // 弹窗生命周期跟随页面
        variantDialog?.dismiss()
        variantDialog = null
        viewer = null
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Rendering runs only while the fragment is resumed.
        choreographer.removeFrameCallback(frameCallback)
    }

    override fun onResume() {
        super.onResume()
        choreographer.postFrameCallback(frameCallback)
    }
}
