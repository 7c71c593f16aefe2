package com.airbnb.lottie.model.pure3d

import app.glb.GlbModelNames

import com.airbnb.lottie.model.e_2
import com.airbnb.lottie.model.layer.Pure3DLayer
import com.airbnb.lottie.model.layer.o_2
import com.airbnb.lottie.persist.EntityInfo
import com.airbnb.lottie.persist.GlbTextureInfo
import com.airbnb.lottie.persist.Point3D
import com.airbnb.lottie.persist.Pure3DModelState
import app.callback.ActionCallback as Consumer
import app.util2.AppLogger
import java.util.concurrent.CopyOnWriteArrayList
import app.render.RenderEntityGroup
import ae.melvinor.ResourceHolder
import layout.ae.resourcemanage.ui.CropInfo
import layout.common.ColorParser
import animation.keyframe.WorldCoordinates

class GlbModel: o_2 {
    val entityInfos = CopyOnWriteArrayList<EntityInfo>()
    val baseColorObservable = e_2<GlbModel>()
    val resourceObservable = e_2<GlbModel>()
    val textureInfos = CopyOnWriteArrayList<GlbTextureInfo>()
    /**
     * Default bounds form a unit cube centered on the origin, 1 across on each axis.
     */
    private var minPoint = Point3D(-0.5f, -0.5f, -0.5f)
    private var maxPoint = Point3D(0.5f, 0.5f, 0.5f)
    val helper = lazy { t(this) }
    private var selectedIndex = -1//默认为-1
    private val sceneNodes = ArrayList<RenderEntityGroup>()

    constructor(layer: Pure3DLayer): super(layer, Pure3DModelState.kModelType_GLB)

    constructor(layer: Pure3DLayer, mState: Pure3DModelState): this(layer) {
        B(mState)
    }

    override fun B(state: Pure3DModelState) {
        super.B(state)
        if(state.glbModelEntitis.size > 0) {
            entityInfos.addAll(state.glbModelEntitis)
        }
        if(state.glbTextureInfos.size > 0) {
            textureInfos.addAll(state.glbTextureInfos)
        }
    }

    override fun F() {
        super.F()
        helper.value.C()
    }

    override fun H() {
        super.H()
        helper.value.c()
    }

    fun G() {
        helper.value.c()
    }

    override fun L(f: Float) {
        super.L(f)
        helper.value.G(f)
    }

    override fun Q(name: String, modelurl: String, previewUrl: String) {
        // Compare before super.O runs, since the old relurl is needed; a new model url makes the
        // saved entity list invalid, so it is cleared.
        val eq = w()!!.relurl == modelurl
        super.Q(name, modelurl, previewUrl)
        if(!eq) {
            w()!!.glbModelEntitis.clear()
        }
    }

    fun setCropInfo(index: Int, info: CropInfo?) {
        // Out-of-range indexes are logged and ignored, not thrown.
        if(index < 0 || index >= textureInfos.size) {
            AppLogger.debug(GlbModelNames.GLB_MODEL_NAME, "$index is out of range")
            return
        }
        // Returns early on an equal crop, so observers and the state are not touched.
        if(textureInfos[index].cropInfo == info) {
            return
        }
        textureInfos[index].cropInfo = info
        resourceObservable.e(this, this)
        val data = textureInfos[index].getResData(this)
        data?.resource?.setCropInfo(info)
        w()!!.setModified(true)
        n().m3(true)
    }

    fun fetchEntityInfos(action: Consumer<List<EntityInfo>>) {
        // Uses cached entities first, then a saved count of zero or more, and asks the helper only
        // when the count is negative.
        if(entityInfos.size > 0) {
            action.doAction(entityInfos)
        } else if(w()!!.glbEntityCount >= 0) {
            createEntityInfos(w()!!.glbEntityCount)
            action.doAction(entityInfos)
        } else {
            helper.value.d {
                AppLogger.debug(GlbModelNames.GLB_MODEL_NAME, "glb model entitycount:$it")
                w()!!.glbEntityCount = it
                // A negative count from the helper is stored but never passed to action; modified
                // is still set.
                if(it >= 0) {
                    createEntityInfos(w()!!.glbEntityCount)
                    action.doAction(entityInfos)
                }
                w()!!.setModified(true)
            }
        }
    }

    fun findBaseColor(entityIndex: Int): Int? {
        // Despite the name, this clears the entity's base color to null and returns the old one;
        // it returns null if no entity has that index.
        entityInfos.firstOrNull {
            it.entityIndex == entityIndex
        }?.run {
            val oldColor = baseColor
            if(baseColor != null) {
                baseColor = null
                needReset = true
                baseColorObservable.e(this@GlbModel, this@GlbModel)
                w()!!.setModified(true)
            }
            // This runs even when nothing changed, unlike in setBaseColor.
            n().m3(true)
            return oldColor
        }
        return null
    }

    fun clearCropInfo(index: Int) {
        if(index < 0 || index >= textureInfos.size) {
            AppLogger.debug(GlbModelNames.GLB_MODEL_NAME, "$index is out of range")
            return
        }
        // Fields change and listeners are told only when updateResData reports a change.
        if(textureInfos[index].updateResData(null, n())) {
            textureInfos[index].cropInfo = null
            resourceObservable.e(this, this)
            w()!!.setModified(true)
            n().m3(true)
        }
    }

    override fun d(res: ResourceHolder): Boolean {
        return if(super.d(res)) {
            true
        } else {
            // A resource is also in use when any saved texture has its id, even before
            // textureInfos is filled.
            w()!!.glbTextureInfos.any {
                it.resId == res.id
            }
        }
    }

    private fun createEntityInfos(count: Int) {
        if(count > 0) {
            repeat(count) {
                val info = EntityInfo(it, 0)
                entityInfos.add(info)
            }
        }
        // The saved entity list must be empty here, or the new entries would be added next to
        // stale ones; the check throws IllegalStateException otherwise.
        check(w()!!.glbModelEntitis.size == 0) { "glbModelEntitis is not empty" }
        w()!!.glbModelEntitis.addAll(entityInfos)
        w()!!.setModified(true)
    }

    fun fetchTextureInfos(action: Consumer<List<GlbTextureInfo>>) {
        if(textureInfos.size > 0) {
            action.doAction(textureInfos)
            // Copies the cached list to the state only when the two sizes differ, e.g. 3 cached
            // against 0 saved.
            if(textureInfos.size != w()!!.glbTextureInfos.size) {
                w()!!.glbTextureInfos.clear()
                w()!!.glbTextureInfos.addAll(textureInfos)
                w()!!.setModified(true)
                w()!!.glbTextureCount = textureInfos.size
            }
        } else {
            helper.value.D {
                // A null or empty result clears the textures, and action still gets the empty
                // list.
                if(it == null || it.size < 1) {
                    textureInfos.clear()
                    action.doAction(textureInfos)
                    return@D
                }
                var lastRefIndex = 0
                // The list is rebuilt only when its size differs, so entries that already match
                // keep their crop and resource data.
                if(textureInfos.size != it.size) {
                    textureInfos.clear()
                    if(it.size > 0) {
                        repeat(it.size) { index ->
                            val info = GlbTextureInfo(index)
                            textureInfos.add(info)
                        }
                    }
                }
                w()!!.glbTextureInfos.clear()
                w()!!.glbTextureInfos.addAll(textureInfos)
                w()!!.setModified(true)
                w()!!.glbTextureCount = textureInfos.size
                // After the resize above, textureInfos has the same size as it, so each raw
                // texture goes to the info at the same position.
                it.forEach {
                    textureInfos[lastRefIndex++].rawTextureObj = it
                }
                action.doAction(textureInfos)
            }
        }
    }


    override fun e(layer: Pure3DLayer): o_2 {
        val mState = g()
        w()!!.copyTo(mState)
        // Names the copy with a numeric suffix: a null parse appends "_1", and a parse of 2
        // appends "_3".
        val index = ColorParser.parseInt(mState.name)
        if(index == null) {
            mState.name += "_1"
        } else {
            mState.name += "_" + (index + 1)
        }
        return GlbModel(layer, mState)
    }

    //返回为修改前的值
    fun setBaseColor(entityIndex: Int, color: Int?): Int? {
        entityInfos.firstOrNull {
            it.entityIndex == entityIndex
        }?.run {
            val oldColor = baseColor
            if(baseColor != color) {
                baseColor = color
                if(color == null) {
                    // needReset is set only when the color is cleared, not when it changes to
                    // another color.
                    needReset = true
                }
                baseColorObservable.e(this@GlbModel, this@GlbModel)
                w()!!.setModified(true)
                n().m3(true)
            }
            return oldColor
        }
        return null
    }

    fun setMaxPoint(point: Point3D) {
        maxPoint = point
    }

    override fun h(sceneRenderImpl: WorldCoordinates): List<RenderEntityGroup> {
        // The same list is reused and returned, so callers' lists are cleared by the next call.
        sceneNodes.clear()
        helper.value.addWireframeEntities(sceneRenderImpl, sceneNodes)
        return sceneNodes
    }

    fun setMinPoint(point: Point3D) {
        minPoint = point
    }

    fun getSelectedIndex(): Int {
        return selectedIndex
    }

    fun setSelectedIndex(index: Int) {
        // Redraws only when the selection really changes.
        if(index != selectedIndex) {
            selectedIndex = index
            n().m3(true)
        }
    }

    fun setResData(index: Int, mRes: ResourceHolder?) {
        if(index < 0 || index >= textureInfos.size) {
            AppLogger.debug(GlbModelNames.GLB_MODEL_NAME, "$index is out of range")
            return
        }
        if(textureInfos[index].updateResData(mRes, n())) {
            resourceObservable.e(this, this)
            w()!!.setModified(true)
            n().m3(true)
        }
    }

    /**
     * The composition's resource with that id, or null when the manager no longer holds it.
     */
    fun findResolvedResource(id: Long): ResourceHolder? {
        return n().composition.x0().findResourceById(id)
    }

    override fun o(): Point3D? {
        return maxPoint
    }

    override fun p(): Point3D? {
        return minPoint
    }

    override fun A(res: ResourceHolder): Boolean {
        return textureInfos.any {
            it.getResData(this) == res
        }
    }

}
