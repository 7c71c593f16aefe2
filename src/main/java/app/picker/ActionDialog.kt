/*
 * Shows a bottom-anchored dialog with up to nine action buttons, filled from a list of
 * DialogActionItem, plus a cancel button. The init block runs during construction: it inflates the
 * layout, binds the items to the fixed slots and sets the content view. onCreate then stretches
 * the window to the display width, and onStart applies edge-to-edge insets.
 */
package app.picker

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import app.ui.WindowInsetsHelper
import app.ui.binding.ActionButtonsDialogBinding
import com.elrirel.R

/**
 * action dialog with action buttons.
 * click any button on it will dismiss action dialog then run the button's runnable
 * 
 */
class ActionDialog(context: Context, private val items: List<DialogActionItem>) : Dialog(context, R.style.CustomDialog) {
	
	/**
	 * By this point init has already set the content view, so only window placement changes here:
	 * pinned to the bottom, full display width, height wrapping the content.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val win = window!!
		win.setGravity(Gravity.BOTTOM)
		val wm = win.windowManager
		val d = wm.defaultDisplay // 获取屏幕宽高
		val wl = win.attributes
		wl.width = d.width
		wl.height = WindowManager.LayoutParams.WRAP_CONTENT
		win.attributes = wl
	}

	override fun onStart() {
		super.onStart()
		WindowInsetsHelper.setupDialogEdgeToEdge(this)
	}
	
	init {
		val binding: ActionButtonsDialogBinding = ActionButtonsDialogBinding.inflate(LayoutInflater.from(context), null, false)
		
		binding.cancelButton.setOnClickListener { _ -> dismiss() }
		
		val btns = arrayListOf<TextView>(binding.action1, binding.action2, binding.action3, binding.action4, binding.action5, binding.action6, binding.action7, binding.action8, binding.action9)
		
		
		// Items past the ninth get no button. With an empty list every slot is GONE and only
		// cancel shows.
		for(i in 0..8){
			val b = btns[i]
			if(items.size > i){
				val item = items[i]
				b.visibility = View.VISIBLE
				b.text = item.text
				if(item.isRedText){
					b.setTextColor(Color.RED)
				} else {
					b.setTextColor(context.resources.getColor(R.color.text))
				}
				b.setOnClickListener { _ ->
					dismiss()
					item.action.run()
				}
			} else {
				b.visibility = View.GONE
			}
		}
		this.setCancelable(true)
		setContentView(binding.root)
	}
}
