/*
 * Turns twelve labelled text views into a single-choice type picker backed by selected. bind maps
 * each view to its type string and highlights the ones already selected. Clicking an unhighlighted
 * view unhighlights the previously chosen view, found through textViews, and replaces the
 * selection. Clicking a highlighted view clears it and leaves no type chosen.
 */
package app.dialog3

import android.widget.TextView
import app.ui.binding.FragmentAeSearchBinding

class SingleSelectPanel(
    curSelected: MutableList<String>,
    binding: FragmentAeSearchBinding,
) : BaseSelector(curSelected, true, binding) {

    /**
     * Maps each type string to its view, used to find the previously chosen view when the
     * selection moves.
     */
    val textViews = HashMap<String, TextView>()

    override fun bind() {
        binding.run {
            bindView(template, SearchLauncher.templateType)
            bindView(font, SearchLauncher.fontType)
            bindView(sticker, SearchLauncher.stickerType)
            bindView(effect, SearchLauncher.effectType)
            bindView(audioeffect, SearchLauncher.audioEffectType)
            bindView(animationEffect, SearchLauncher.animationEffectType)
            bindView(transferFilter, SearchLauncher.transitionType)
            bindView(model3d, SearchLauncher.model3dType)
            bindView(greenCut, SearchLauncher.greenScreenType)
            bindView(shapeMask, SearchLauncher.shapeMaskType)
            bindView(particle, SearchLauncher.particleType)
            bindView(ibl, SearchLauncher.iblType)
        }
    }

    fun bindView(textView: TextView, type: String) {
        textViews.put(type, textView)
        when {
            // If the incoming list held several of these types, all of them start highlighted.
            selected.contains(type) -> textView.isSelected = true
            else -> textView.isSelected = false
        }

        textView.setOnClickListener {
            when {
                !it.isSelected -> {
                    // A view that is unhighlighted while its type is still selected ignores the
                    // click.
                    if (selected.contains(type)) {
                        return@setOnClickListener
                    }
                    // For example, with sticker selected, tapping font unhighlights the sticker
                    // view, clears the list and leaves only font.
                    if (selected.size > 0) {
                        //clear old
                        val v = textViews.get(selected.first())
                        v?.apply {
                            v.isSelected = false
                        }
                        selected.clear()
                    }

                    //select new
                    selected.add(type)
                    it.isSelected = true
                }
                else -> {
                    //unselect
                    selected.remove(type)
                    it.isSelected = false
                }
            }
        }
    }
}
