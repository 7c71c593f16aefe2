/*
 * Builds the particle layer's color and texture panel and wires each sub-editor to a parameter of
 * the layer's particle system. The static color editor is limited to one color, and the texture
 * and mask pickers are set up only for quad meshes. The opacity editor stores values from 0 to 1
 * and shows them scaled by 100. Color and opacity each get an animated alternative built from
 * their animatedLazy values, plus an over-lifetime editor that scrolls itself into view when it is
 * expanded. The opacity listener is disposed through addOnpopCallback, and initMaskEditor loads a
 * default mask image on a background pool before it touches any view on the main thread.
 */
package layout.ae.ui.particle

import android.graphics.Color
import android.view.LayoutInflater
import app.calsario.ChoiceItem
import app.calsario.FloatValueProperty
import app.calsario.GradientColorFunction
import app.editor.valueop.FloatValueOp
import app.editor.valueop.IdentityValueTransform
import app.particle.ParticleLayer
import app.particle.ParticleSystem
import app.ui.DebouncedClickListener
import app.ui.binding.ParticleColorTextureBinding
import app.util2.ThreadPools
import app.view3.ScrollUtils
import ae.melvinor.ResourceHolder
import callbacks.EditorView
import callbacks.ResCallback
import app.animation.animatable.BaseAnimatableValue
import com.airbnb.lottie.model.content.GradientColor
import com.elrirel.R
import com.nostra13.universalimageloader.core.download.ImageDownloader
import app.async.Predicate
import app.callback.ActionCallback
import layout.common.iviews.ViewWithNotifyImpl
import layout.common.valueedit.ResourceValueEditor

/**
 * Every editor reads its data through currentParticle, which dereferences layer.particleSystem
 * with !!, so the layer must have a particle system before construction.
 */
class ParticleColorTextureUI : ViewWithNotifyImpl {
    val layer: ParticleLayer
    val ff: ParticleColorTextureBinding
    constructor(workspace: EditorView, layer: ParticleLayer) : super(workspace) {
        this.layer = layer
        // Inflating with attach set to true makes the binding's root a child of this view, so ff's
        // children are usable in the lines below.
        ff = ParticleColorTextureBinding.inflate(LayoutInflater.from(context), this, true)
        ff.hideImage.setOnClickListener(DebouncedClickListener { v->
            workspace.getSettings().reset()
        })
        val colorParam = currentParticle.colorRangeParam
        ff.colorEditor.obj = colorParam.staticParam
        ff.colorEditor.setCurrentColorCount(1); //禁止增加颜色
        ff.colorEditor.undoManage = workspace.getRedoManager()
        // The factory lambda casts the animated color value and wraps it in a ChoiceItem named
        // after the color editor, using a GradientColorFunction built with pure white.
        ff.colorEditor.setAnimatableItem(workspace, layer.a, colorParam.useAnimationParam) {
            val value = colorParam.animatedLazy.value as BaseAnimatableValue<GradientColor, GradientColor>
            val animatableObject: BaseAnimatableValue<GradientColor, GradientColor> = value
            val filter = GradientColorFunction(workspace, animatableObject, GradientColor.createPureColor(Color.WHITE))
            val item = ChoiceItem(animatableObject, ff.colorEditor.name, filter)
            item
        }
        // The "color" name must match a parameter of MODIFIER_COLOR_OVER_LIFETIME in the particle
        // system.
        ff.colorOverLifetime.setProperty(
            workspace,
            ParticleSystem.MODIFIER_COLOR_OVER_LIFETIME,
            ParticleSystem.PROP_COLOR,
            "color",  currentParticle
        )
        // When the editor expands, it scrolls itself into view inside scrollContainer; a false or
        // null flag does nothing.
        ff.colorOverLifetime.runOnExpend = ActionCallback { isExpend  ->
            if (isExpend == true) {
                ScrollUtils.scrollChildIntoView(
                    ff.scrollContainer,
                    ff.colorOverLifetime
                )
            }
        }

        // The texture and mask pickers are shown and wired only while the particles are drawn as
        // quads, which carry them; otherwise both editors are hidden.
        if (currentParticle.meshTypeParam.w() == ParticleSystem.EmitterTypes.quadMesh) {
            // Picking goes through the workspace: the ResCallback registered here forwards the
            // chosen resource's id to onFinish, and errors are ignored.
            ff.resEditor.onPickImage = object : ResourceValueEditor.ImagePickCallback {
                override fun onPick(onFinish: ActionCallback<Long>) {
                    workspace.setOnChangeListener(object : ResCallback {
                        override fun onError(ex: Exception) {

                        }

                        override fun onResult(res: ResourceHolder, isFromCalviVo: Boolean) {
                            onFinish.doAction(res.id)
                        }

                    })
                }

            }
            ff.resEditor.setValues(
                currentParticle.resourceIdParam,
                workspace.getRedoManager(),
                workspace.getResourceManage()
            )
            initMaskEditor()
        } else {
            ff.resEditor.setVisibility(GONE)
            ff.resMaskEditor.setVisibility(GONE)
        }
        ff.opaqueEditor.supportMoveAnimation = false
        val obj = currentParticle.opacityParam.staticParam
        // The range is 0 to 1 with a step of 0.01; the last two lambdas map stored values to shown
        // ones and back, so a stored 0.35 shows as 35 and an entered 35 is stored as 0.35.
        ff.opaqueEditor.valueOp =
            FloatValueOp(
                workspace,
                obj,
                R.string.particle_edit_opaque,
                context.getString(R.string.opaque),
                0f,
                1f,
                0.01f,
                1f,
                IdentityValueTransform(),
                this,
                2,
                { float -> float * 100f },
                { float -> float / 100f })
        
        // The callback passed to `a` refreshes the editor's shown value; the returned Disposable
        // is kept in oc and released when the view is popped.
        val oc = obj.a { oldValue, newValue ->
            ff.opaqueEditor.refreshValue()
        }
        addOnpopCallback {
            //释放资源
            oc?.dispose()
        }
        //动画处理
        ff.opaqueEditor.setAnimatableItem(
            workspace,
            layer.a,
            currentParticle.opacityParam.useAnimationParam
        ) {
            val old = currentParticle.opacityParam.animatedLazy.value as BaseAnimatableValue<Any?, Any?>
            // The animated opacity uses the same ×100 display mapping as the static editor, but
            // with a step of 0.1.
            val opacity = FloatValueProperty(
                workspace,
                currentParticle.opacityParam.animatedLazy.value!!,
                context.getString(R.string.particle_edit_opaque),
                1f,
                0f,
                0.1f,
                1f,
                ff.opaqueEditor.name,
                real2Display = Predicate { float -> float * 100f },
                display2Real = Predicate { float -> float / 100f })
            val item = ChoiceItem(old, ff.opaqueEditor.name, opacity)
            item
        }
        //透明度变化编辑项
        ff.opaqueOverLifetime.setProperty(
            workspace,
            this,
            ParticleSystem.MODIFIER_OPACITY_OVER_LIFETIME,
            ParticleSystem.PROP_OPACITY,
            "opaque",
            currentParticle
        )
        ff.opaqueOverLifetime.runOnExpend = ActionCallback { isExpend  ->
            if (isExpend == true) {
                ScrollUtils.scrollChildIntoView(
                    ff.scrollContainer,
                    ff.opaqueOverLifetime
                )
            }
        }
    }

    /**
     * Nothing to do here, because all the wiring happens in the constructor.
     */
    override fun setActive(initAdd: Boolean) {
    }

    /**
     * 设置纹理选择控件，并在后台加载默认图片
     */
    fun initMaskEditor() {
        val resManager = workspace.getResourceManage()
        // Read before the background task starts, so the main-thread check below sees the mask id
        // as it was when initMaskEditor ran.
        val defaultImage = currentParticle.maskResIdParam.w()
        //设置加载的默认图片
        ff.resMaskEditor.onPickImage = object : ResourceValueEditor.ImagePickCallback {
            override fun onPick(onFinish: ActionCallback<Long>) {
                workspace.setOnChangeListener(object : ResCallback {
                    override fun onError(ex: java.lang.Exception) {
                    }

                    override fun onResult(res: ResourceHolder, isFromCalviVo: Boolean) {
                        onFinish.doAction(res.id)
                    }
                })
            }
        }
        // Resource lookup runs on the network pool; the particle system and the views are touched
        // only inside the postOnMain block.
        ThreadPools.executeOnNetworkPool(Runnable {
            val defImg = ImageDownloader.Scheme.DRAWABLE.wrap(R.drawable.img.toString())
            //读取默认图片
            val img = resManager.getOrCreateResource(defImg!!, true)
            //主线程做
            ThreadPools.postOnMain { //给粒子系统赋预值
                // Only a mask id of -1 is replaced with the default image; any other stored id is
                // kept, while the editor's defaultValue is assigned in every case.
                if (defaultImage != null && defaultImage == -1L) {
                    currentParticle.maskResIdParam.A(img.id)
                }
                //给纹理选择控件赋预值
                ff.resMaskEditor.defaultValue = img.id
                // The editor is bound only after defaultValue is assigned, so it never sees the
                // mask parameter before the default image exists.
                ff.resMaskEditor.setValues(
                    currentParticle.maskResIdParam,
                    workspace.getRedoManager(),
                    resManager!!
                )
            }
        })
    }

    /**
     * Throws a NullPointerException if the layer has no particle system.
     */
    val currentParticle: ParticleSystem
        get() = layer.particleSystem!!
}
