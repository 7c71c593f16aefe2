/*
 * Shows and edits a Long resource id held in an ObservableProperty, drawing the referenced
 * resource as an image thumbnail. Callers supply the resource manager, undo manager and property
 * through setValues, and picking goes through the caller-supplied onPickImage callback. Picking,
 * clearing and tapping the default each pass a new id to A and add a PropertyChangeAction when an
 * undo manager is set. A subscription on the property keeps value in step and is dropped on
 * detach. An id of 0 shows as empty.
 */
package layout.common.valueedit

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import app.async.Disposable
import app.callback.ActionCallback
import app.editor.valueop.ValueRequester
import app.ui.DebouncedClickListener
import app.ui.PropertyChangeAction
import app.ui.binding.MediaValueBinding
import ae.melvinor.ResourceManager
import com.airbnb.lottie.model.ObservableProperty
import com.elrirel.utils.undos.MyUndoManager
import layout.common.views.MyImageView

class ResourceValueEditor : CustomViewValueEditor {
    /**
     * Inflated without a parent; the root is added as the value view later, in attachLayout.
     */
    val customView = MediaValueBinding.inflate(LayoutInflater.from(context))
    var token: Disposable? = null
    var manager: ResourceManager? = null
    var undoManage: MyUndoManager? = null

    init {
        // Attaching is posted rather than done inline, so it runs after construction finishes.
        post{
            attachLayout()
        }

        // Value requests from the base editor open the image picker.
        onShowEditValue = object : ValueRequester {
            override fun requestValue(currentValue: Any?, onFinish: ActionCallback<Any?>) {
                showEditValue(currentValue, onFinish)
            }
        }
        customView.firstContainer.setOnClickListener(DebouncedClickListener {
            pickImage()
        })
        // Tapping the label clears the resource id; loadImage makes the label visible only when an
        // image is shown.
        customView.label.setOnClickListener(DebouncedClickListener {
            clearValue()
        })
    }

    private fun attachLayout() {
        addValueView(customView.root)
    }

    /**
     * Only a different property triggers work: the old subscription is disposed, a new one mirrors
     * obj?.w() into value, and value is set once at once.
     */
    var obj: ObservableProperty<Long>? = null
        set(value) {
            if(field != value) {
                field = value
                token?.dispose()
                token = value?.a { p1, p2 ->
                    this.value = obj?.w()
                }
                this.value = obj?.w()
            }
        }


    /**
     * Null hides the default button. Otherwise its click writes this default, with an undo entry,
     * only if it differs from the current id.
     */
    var defaultValue: Long? = null
    set(value){
        if(field != value){
            field = value
            if(value == null){
                customView.value.visibility = GONE
            }else{
                customView.value.visibility = VISIBLE
                customView.value.setOnClickListener(DebouncedClickListener {
                    val ool = obj ?: return@DebouncedClickListener
                    val old = ool.w()
                    if(old != value) {
                        ool.A(value)
                        val act = PropertyChangeAction(old, ool)
                        undoManage?.add(act)
                    }
                })
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context) : this(context, null, 0)

    /**
     * The token is nulled so a later obj change does not dispose it twice.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        token?.dispose()
        token = null
    }

    fun showEditValue(currentValue: Any?, onFinish: ActionCallback<Any?>) {
        pickImage()
    }

    fun interface ImagePickCallback{
        /**
         * 选择图片之后通过callback返回资源id
         */
        fun onPick(onFinish: ActionCallback<Long>)
    }

    var onPickImage: ImagePickCallback? = null

    /**
     * Does nothing when no onPickImage is set. The old id is read only when the pick callback
     * fires, so the undo entry records the value at that moment.
     */
    fun pickImage() {
        val p = onPickImage
        if(p != null) {
            p.onPick {
                val ool = obj
                if(ool != null) {
                    val old = ool.w()
                    ool.A(it)
                    val act = PropertyChangeAction(old, ool)
                    undoManage?.add(act)
                }
            }
        }
    }

    /**
     * Writes 0, which loadImage treats as no resource.
     */
    fun clearValue() {
        val ool = obj ?: return
        val old = ool.w()!!
        ool.A(0)
        val act = PropertyChangeAction(old, ool)
        undoManage?.add(act)
    }

    override fun refresh() {
        loadImage()
    }

    private fun loadImage() {
        val ool = obj ?: return
        val resManager = manager
        val resourceId = ool.w()!!
        // A missing manager or id 0 gives a transparent image and hides the clear label.
        if(resManager == null || resourceId == 0L){
            customView.firstImage.setImageDrawable(ColorDrawable(0))
            customView.label.visibility = INVISIBLE

            return
        }
        val holder = resManager.findResourceById(resourceId)
        // An unknown id blanks the image but leaves the label's visibility as it was.
        if(holder == null){
            customView.firstImage.setImageDrawable(ColorDrawable(0))
            return
        }
        customView.label.visibility = VISIBLE
        // Loads the frame at 0.0 through MyImageView.loadBitmap, returning null if the load was
        // cancelled.
        MyImageView.loadBitmap(customView.firstImage) {
            if(it.checkCancelled()){
                return@loadBitmap null
            }
            return@loadBitmap holder.resource.getSource().getFrame(false, 0.0)
        }
    }

    fun setValues(
        obj: ObservableProperty<Long>,
        undoManage: MyUndoManager?,
        manage: ResourceManager
    ){
        // The manager and undo manager are stored before obj, because the obj setter subscribes
        // and assigns value at once.
        this.manager = manage
        this.undoManage = undoManage
        this.obj = obj
    }

}
