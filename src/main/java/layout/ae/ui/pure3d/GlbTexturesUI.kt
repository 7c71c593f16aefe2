package layout.ae.ui.pure3d

import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import ae.melvinor.ResourceHolder
import app.recycler2.CommonViewHolder
import app.select.SpacingDecoration
import app.ui.ToastUtils
import app.ui.binding.GlbTextureBinding
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.ThreadPools
import callbacks.EditorView
import callbacks.PicListCallback
import com.airbnb.lottie.model.pure3d.GlbModel
import layout.ae.resourcemanage.ui.CropInfo
import com.airbnb.lottie.persist.GlbTextureInfo
import com.elrirel.R
import com.elrirel.data.maker_entity.ItemIsStringOrVideo
import com.elrirel.utils.UserAction
import com.elrirel.utils.undos.ViewBaseImpl
import com.zhy.adapter.recyclerview.CommonAdapter

/**
 * Lists the textures a GLB model carries. The selected texture can be replaced with a picked image
 * or video, or restored to the one in the model file; both changes are undoable.
 */
class GlbTexturesUI(
    val model: GlbModel,
    val workspace: EditorView
) : ViewBaseImpl(workspace.currentActivity) {
    val ff: GlbTextureBinding = GlbTextureBinding.inflate(LayoutInflater.from(context), this, true)
    val allTextures = ArrayList<GlbTextureInfo>()
    var selectedTexture: GlbTextureInfo? = null
    val adapter = TextureAdapter(allTextures)

    // A replaced or restored texture, also through undo and redo, refreshes the list.
    val observerToken = model.resourceObservable.a { _, _ -> ThreadPools.postOnMain { refresh() } }

    init {
        ff.hide.setOnClickListener { workspace.rootViewStack.pop() }
        ff.nodesList.apply {
            setHasFixedSize(true)
            layoutManager = GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false)
            itemAnimator = null
            val spacing = (4 * AppUtils.getDensity()).toInt()
            addItemDecoration(SpacingDecoration(spacing, spacing))
            adapter = this@GlbTexturesUI.adapter
        }
        ff.textView261.setText(R.string.replaceimage)
        ff.textView261.setOnClickListener {
            val texture = selectedTexture
            if (texture == null) {
                ToastUtils.showShortToast(context, R.string.selecttexturefirst)
            } else {
                pickReplacement(texture)
            }
        }
        ff.textView262.setText(R.string.glb_texture_restore)
        ff.textView262.setOnClickListener {
            selectedTexture?.let { restoreTexture(it) }
        }
        // Textures may come from the model builder off the main thread, so the list changes only
        // on the main thread.
        model.fetchTextureInfos { list ->
            ThreadPools.postOnMain {
                allTextures.clear()
                allTextures.addAll(list)
                refresh()
            }
        }
    }

    fun selectTexture(texture: GlbTextureInfo) {
        if (selectedTexture == texture) return
        selectedTexture = texture
        refresh()
    }

    fun refresh() {
        adapter.notifyDataSetChanged()
        // Restoring only applies to a texture that has been replaced.
        val texture = selectedTexture
        ff.textView262.visibility =
            if (texture != null && texture.getResData(model) != null) View.VISIBLE else View.GONE
    }

    private fun pickReplacement(texture: GlbTextureInfo) {
        workspace.setPanelVisible(true, object : PicListCallback {
            override fun onError(ex: Exception) {
                Toast.makeText(context, ex.message, Toast.LENGTH_SHORT).show()
            }

            override fun onPicsLoaded(picList: List<ItemIsStringOrVideo>) {
                if (picList.isEmpty()) {
                    ToastUtils.showShortToast(context, R.string.noimageselected)
                    return
                }
                // The resource is built off the main thread and applied back on it.
                ThreadPools.submitNonNetwork {
                    val resource = workspace.resourceManage.createFromItems(picList)
                    ThreadPools.postOnMain { replaceTexture(texture.textureIndex, resource) }
                }
            }
        })
    }

    fun replaceTexture(index: Int, resource: ResourceHolder) {
        val texture = allTextures.firstOrNull { it.textureIndex == index } ?: return
        val action = TextureAction(model, index, texture.getResData(model), texture.cropInfo, resource, null)
        action.perform()
        workspace.redoManager.add(action)
    }

    fun restoreTexture(texture: GlbTextureInfo) {
        val old = texture.getResData(model) ?: return
        val action = TextureAction(model, texture.textureIndex, old, texture.cropInfo, null, null)
        action.perform()
        workspace.redoManager.add(action)
    }

    override fun onDestroy() {
        super.onDestroy()
        observerToken.dispose()
    }

    inner class TextureAdapter(data: List<GlbTextureInfo>) :
        CommonAdapter<GlbTextureInfo>(context, R.layout.node_item, data) {

        override fun convert(holder: CommonViewHolder?, t: GlbTextureInfo?, position: Int) {
            if (t == null || holder == null) return
            // Labels count from one, so texture 0 is shown as "_1".
            holder.setText2(R.id.textView262, "${context.getString(R.string.glb_texture)}_${t.textureIndex + 1}")
            holder.rootView.isSelected = selectedTexture == t
            // A replaced texture is marked with the highlight colour.
            val mark: View = holder.getView(R.id.imageView73)
            mark.setBackgroundColor(
                if (t.getResData(model) != null) context.resources.getColor(R.color.import_common_res_item_color) else 0
            )
            holder.rootView.setOnClickListener { selectTexture(t) }
        }
    }

    /**
     * Sets the texture at index to newRes (null restores the model's own) and undo puts back the
     * old resource and crop.
     */
    class TextureAction(
        private val model: GlbModel,
        private val index: Int,
        private val oldRes: ResourceHolder?,
        private val oldCrop: CropInfo?,
        private val newRes: ResourceHolder?,
        private val newCrop: CropInfo?
    ) : UserAction() {
        override fun perform() {
            apply(newRes, newCrop)
        }

        override fun undo() {
            apply(oldRes, oldCrop)
        }

        private fun apply(res: ResourceHolder?, crop: CropInfo?) {
            if (res == null) {
                model.clearCropInfo(index)
            } else {
                model.setResData(index, res)
                model.setCropInfo(index, crop)
            }
            AppLogger.debug(glbTextureUIName, "texture $index set to ${res?.id}")
        }
    }
}
