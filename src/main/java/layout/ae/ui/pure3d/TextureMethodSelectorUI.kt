/*
 * Offers two ways to set up textures on a mesh model; each option first pops this selector, then
 * pushes a PartTextureUI. This swaps the selector for the texture editor rather than stacking the
 * two. One option opens the editor directly. The other first adds six named parts from
 * ModelPart.C.a that share the same four values of -45 and 45. They differ only in name and in one
 * extra value set on A0 or z0.
 */
package layout.ae.ui.pure3d

import android.content.Context
import android.view.LayoutInflater

import com.airbnb.lottie.model.layer.Pure3DMeshModel
import com.airbnb.lottie.model.layer.ModelPart
import com.elrirel.R
import com.elrirel.utils.undos.ViewBaseImpl

import app.ui.binding.TextureMethodBinding

import callbacks.EditorView

class TextureMethodSelectorUI(
    context: Context,
    val model: Pure3DMeshModel,
    val workspace: EditorView
) : ViewBaseImpl(context) {
    val ff = TextureMethodBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        ff.hideButton.setOnClickListener {
            workspace.settings.pop()
        }
        ff.textView222.setOnClickListener {
            // Popping comes before the push inside openPartTexture, so the new panel replaces this
            // one.
            workspace.settings.pop()
            openPartTexture()
        }
        ff.textView223.setOnClickListener {
            workspace.settings.pop()
            addTextureViews()
        }
    }


    override fun setActive(initAdd: Boolean) {

    }

    // Creates one part per cube face (front, back, left, right, top, bottom)
    fun addTextureViews() {
        // Both paths call model.x0(true) before building PartTextureUI.
        model.x0(true)
        // The companion ModelPart.C supplies both the part builder a and the value f.
        val factory=ModelPart.C
        var part = factory.a(model).apply {
            // All six parts get -45 on k0 and e0 and 45 on q0 and v0; only the name and at most
            // one other value differ.
            this.k0().A(-45f)
            this.q0().A(45f)
            this.v0().A(45f)
            this.e0().A(-45f)
            // factory.f() is the same value UVMethodsUI maps to its planeZ option.
            this.x0().A(factory.f())
            // Names come from string resources, so they follow the device locale.
            this.setName(context.getString(R.string.texture_front))
        }
        // Each part is added right after it is built, giving the order front, back, left, right,
        // top, bottom.
        model.addPart(part)
        part = factory.a(model).apply {
            this.k0().A(-45f)
            this.q0().A(45f)
            this.v0().A(45f)
            this.e0().A(-45f)
            // The back part differs from the front only by 180 on A0.
            this.A0().A(180f)
            this.x0().A(factory.f())
            this.setName(context.getString(R.string.texture_back))
        }
        model.addPart(part)
        part = factory.a(model).apply {
            this.k0().A(-45f)
            this.q0().A(45f)
            this.v0().A(45f)
            this.e0().A(-45f)
            // Left and right use -90 and 90 on A0.
            this.A0().A(-90f)
            this.x0().A(factory.f())
            this.setName(context.getString(R.string.texture_left))
        }
        model.addPart(part)
        part = factory.a(model).apply {
            this.k0().A(-45f)
            this.q0().A(45f)
            this.v0().A(45f)
            this.e0().A(-45f)
            this.A0().A(90f)
            this.x0().A(factory.f())
            this.setName(context.getString(R.string.texture_right))
        }
        model.addPart(part)
        part = factory.a(model).apply {
            this.k0().A(-45f)
            this.q0().A(45f)
            this.v0().A(45f)
            this.e0().A(-45f)
            // Top and bottom use -90 and 90 on z0 instead of A0.
            this.z0().A(-90f)
            this.x0().A(factory.f())
            this.setName(context.getString(R.string.texture_top))
        }
        model.addPart(part)
        part = factory.a(model).apply {
            this.k0().A(-45f)
            this.q0().A(45f)
            this.v0().A(45f)
            this.e0().A(-45f)
            this.z0().A(90f)
            this.x0().A(factory.f())
            this.setName(context.getString(R.string.texture_bottom))
        }
        model.addPart(part)


        // The editor is pushed only after all six parts have been added to the model.
        val selector = PartTextureUI(context, model, workspace)
        workspace.settings.push(selector)
    }

    fun openPartTexture() {
        model.x0(true)
        val selector = PartTextureUI(context, model, workspace)
        workspace.settings.push(selector)
    }

}
