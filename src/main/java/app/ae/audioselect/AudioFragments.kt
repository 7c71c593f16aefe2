/*
 * Adds a MusicPickerFragment to a container the caller chooses, with fade-in and fade-out
 * animations and a back-stack entry, and returns the same instance so the caller can keep a
 * reference to it.
 */
package app.ae.audioselect

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.callback.ActionCallback
import layout.ae.ui.cutmp3.MusicCutItem

object AudioFragments {
    const val TAG: String = "AudioFrag"

    fun getTag(): String {
        return TAG
    }

    fun showAudioEditor(
        containerId: Int,
        parentActivity: FragmentActivity,
        selectListener: ActionCallback<MusicCutItem>
    ): MusicPickerFragment? {
        val manager: FragmentManager = parentActivity.getSupportFragmentManager()
        // The timestamp suffix gives each transaction its own tag, so repeated calls add separate
        // fragments and back-stack entries instead of reusing one name.
        val tag: String = "AudioEditorFragment" + System.currentTimeMillis()
        val musicPickerFragment: MusicPickerFragment = MusicPickerFragment(
            containerId,
            selectListener
        )
        manager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .add(containerId, musicPickerFragment, tag).addToBackStack(tag).commit()
        return musicPickerFragment
    }
}
