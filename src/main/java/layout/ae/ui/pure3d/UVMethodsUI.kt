/*
 * Keeps a group of six selectable views and methodObj in step in both directions. A tap writes the
 * matching ModelPart.C value to curValue, which is delegated to a UiUndoBinding built over
 * methodObj and workspace.undoManage. refreshSelection maps the current value back to its view. It
 * runs from the binding's callback, from the lambda passed to methodObj.a, and once at the end of
 * init, so changes from any source move the highlight.
 */
package layout.ae.ui.pure3d

import android.content.Context
import android.view.LayoutInflater

import com.airbnb.lottie.model.ObservableProperty
import com.airbnb.lottie.model.layer.ModelPart
import com.elrirel.utils.undos.UiUndoBinding
import com.elrirel.utils.undos.ViewBaseImpl

import callback.ResultCallback

import app.ui.binding.UvMethodBinding

import app.ui.SelectGroup

import callbacks.EditorView

/**
 * Panel that picks one of six UV mapping methods for a part, each option tied to a value from
 * ModelPart.C.
 */
class UVMethodsUI(
    context: Context,
    val methodObj: ObservableProperty<Int>,
    val workspace: EditorView,
) : ViewBaseImpl(context) {
    /**
     * Holds the six views; refreshSelection selects the one that matches methodObj.
     */
    val selectGroup = SelectGroup()
    /**
     * Assigning curValue goes through this binding; its callback gets the UI and only refreshes
     * the selection.
     */
    var curValue by UiUndoBinding(true, methodObj, this, workspace.undoManage,
        ResultCallback<UVMethodsUI, ObservableProperty<Int>> { ui, obj -> ui.refreshSelection() })
    /**
     * Must stay above the init block: Kotlin runs initializers in textual order, and init reads
     * views from ff.
     */
    val ff = UvMethodBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Assigned once, at the end of init, from the registration with methodObj.a.
     */
    val token: Any?

    init {
        setupViews()
        ff.hideButton.setOnClickListener { workspace.settings.pop() }
        selectGroup.add(
            ff.cylindrical,
            object : SelectGroup.ClickStateListener {
                override fun onSelected() {
                    // Each option writes its own factory value; onDeselected stays empty because
                    // only the newly selected view writes.
                    curValue = ModelPart.C.c()
                }

                override fun onDeselected() {
                }
            })
        selectGroup.add(
            ff.planeX,
            object : SelectGroup.ClickStateListener {
                override fun onSelected() {
                    curValue = ModelPart.C.d()
                }

                override fun onDeselected() {
                }
            })
        selectGroup.add(
            ff.planeY,
            object : SelectGroup.ClickStateListener {
                override fun onSelected() {
                    curValue = ModelPart.C.e()
                }

                override fun onDeselected() {
                }
            })
        selectGroup.add(
            ff.planeZ,
            object : SelectGroup.ClickStateListener {
                override fun onSelected() {
                    curValue = ModelPart.C.f()
                }

                override fun onDeselected() {
                }
            })
        selectGroup.add(
            ff.spherical,
            object : SelectGroup.ClickStateListener {
                override fun onSelected() {
                    curValue = ModelPart.C.g()
                }

                override fun onDeselected() {
                }
            })
        selectGroup.add(
            ff.triPlanar,
            object : SelectGroup.ClickStateListener {
                override fun onSelected() {
                    curValue = ModelPart.C.h()
                }

                override fun onDeselected() {
                }
            })
        // The lambda ignores both arguments and rereads methodObj inside refreshSelection.
        token =
            methodObj.a { oldVal: Int?, newVal: Int? ->
                refreshSelection()
            }
        // Highlights the starting value before any change arrives.
        refreshSelection()
    }

    override fun setActive(initAdd: Boolean) {
    }

    fun setupViews() {

    }

    // Highlights the view matching the current UV method
    fun refreshSelection() {
        // Throws if methodObj holds null.
        val value=methodObj.w()!!
        val factory=ModelPart.C
        // Branches compare against the factory values at run time; for example, C.f() selects
        // planeZ, and a value matching no branch leaves the selection unchanged.
        when (value) {
            factory.c() -> {
                selectGroup.select(ff.cylindrical)
            }

            factory.d() -> {
                selectGroup.select(ff.planeX)
            }

            factory.e() -> {
                selectGroup.select(ff.planeY)
            }

            factory.f() -> {
                selectGroup.select(ff.planeZ)
            }

            factory.g() -> {
                selectGroup.select(ff.spherical)
            }

            factory.h() -> {
                selectGroup.select(ff.triPlanar)
            }
        }
    }

}
