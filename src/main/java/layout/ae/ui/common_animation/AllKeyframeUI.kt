/*
 * Builds the panel that acts on every keyframe of one animatable value at once: copying them to
 * the shared clipboard, pasting them back, deleting them and nudging them in time. Button handlers
 * set up in init call the methods below. Each method edits obj and then pushes an undo action onto
 * workspace.redoManager. The move buttons use a press cycle: onBegin snapshots the keyframes into
 * oldKeyframes, each repeat shifts them by timePerMove, and onEnd turns the snapshot into one undo
 * action for the whole press.
 */
package layout.ae.ui.common_animation

import android.view.LayoutInflater
import android.view.View

import app.animation.animatable.BaseAnimatableValue
import app.lottie.LayerInfo
import app.ui.DebouncedClickListener
import app.ui.ToastUtils
import app.ui.binding.AllKeyframeUiBinding
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.ThreadPools

import fensano.allKeyframeTag
import fensano.KeyframeListUndoAction
import fensano.KeyframeRestoreAction

import callbacks.EditorView

import clipboard.ClipboardManager2

import com.airbnb.lottie.value.Keyframe
import com.elrirel.R
import com.elrirel.utils.undos.ViewBaseImpl

import app.callback.ActionCallback

import layout.ae.ui.animationassistlayout.PressListener
import layout.ae.ui.animationassistlayout.RepeatTouchListener

// 所有关键帧UI
class AllKeyframeUI<K, V>(val keyframeType: String, val keyframeProvider : LayerInfo, val timePerMove: Float, val workspace: EditorView, val obj: BaseAnimatableValue<K, V>, val showAtKeyframeTime: ActionCallback<Double>) : ViewBaseImpl(workspace.currentActivity) {
    /**
     * Inflated attached to this view; every button referenced in init comes from it.
     */
    val ff = AllKeyframeUiBinding.inflate(LayoutInflater.from(workspace.currentActivity), this, true)
    init {
        // The paste buttons get listeners only when the clipboard's most recent item is a
        // CopyableKeyframes; otherwise both are hidden and get no listeners.
        if(ClipboardManager2.isLastOfType(CopyableKeyframes::class.java)){
            ff.pasteText.visibility = View.VISIBLE
            ff.pasteText.setOnClickListener(DebouncedClickListener { v-> pasteKeyframesAtSameTime()})
            ff.pasteText2.setOnClickListener(DebouncedClickListener { v-> pasteKeyframesWithOffset()})
        }else{
            ff.pasteText.visibility = View.GONE
            ff.pasteText2.visibility = View.GONE
        }
        ff.copyText.setOnClickListener(DebouncedClickListener { v-> copyKeyframes() })
        ff.deleteText.setOnClickListener(DebouncedClickListener { v-> deleteKeyframes() })
        // One press gives one undo step: the snapshot taken on begin is committed on end, however
        // many repeats moved the keyframes in between.
        ff.moveLeft.setOnTouchListener(RepeatTouchListener(object : PressListener{
            override fun onEnd() {
                commitOldKeyframes()
            }

            override fun onRepeat() {
               moveKeyframesLeft()
            }

            override fun onBegin() {
                saveOldKeyframes()
            }

        }))
        ff.moveRight.setOnTouchListener(RepeatTouchListener(object : PressListener{
            override fun onEnd() {
                commitOldKeyframes()
            }

            override fun onRepeat() {
                moveKeyframesRight()
            }

            override fun onBegin() {
                saveOldKeyframes()
            }

        }))
        // Resets workspace.settings, not the keyframes of obj.
        ff.imageView86.setOnClickListener(DebouncedClickListener { v-> workspace.settings.reset() })
        AppLogger.error(allKeyframeTag, "current keyframe type:" + keyframeType)
    }
    /**
     * Accepts a clipboard entry only if it holds at least one keyframe and its first start value
     * has the same runtime class as the start value of obj's last keyframe; a null start value on
     * either side throws from the !! checks.
     */
    fun canPaste(src : CopyableKeyframes<*>) : Boolean {
        val item = src.getItem()
        if(item.size < 1)
        {
            AppLogger.error(allKeyframeTag, "current copied keyframe count < 1")
            return false
        }
        val startValue =  item[0].startValue
        val startValue1 = obj.getLastKeyframe().startValue
        if(startValue!!::class.java != startValue1!!::class.java)
        {

            AppLogger.error(
                allKeyframeTag,
                "type copied:" + startValue + " is not match current:" + startValue1
            )
            return false
        }
        return true
    }

    /**
     * Snapshot taken when a move press begins and consumed when it ends; null outside a press.
     */
    var oldKeyframes : List<Keyframe<K>>? = null;

    fun saveOldKeyframes(){
        if(obj.keyframeCount() < 1){
            return
        }
        oldKeyframes = obj.copyKeyframes()
    }

    /**
     * Copies are stored tagged with keyframeType, which the paste lookups match on; an empty
     * keyframe list puts nothing on the clipboard.
     */
    fun copyKeyframes(){
        val keyframes = obj.copyKeyframes()
        if(keyframes.size > 0)
        {
            val keyframes1 = CopyableKeyframes(keyframeType, keyframes)
            ClipboardManager2.addItem(keyframes1)
            ToastUtils.showShortToast(context, R.string.keyframes_copy_finish)
        }
    }
    /**
     * The copy is taken before resetToSingleStaticValue so that KeyframeRestoreAction can bring
     * the keyframes back on undo.
     */
    fun deleteKeyframes(){
        if(obj.keyframeCount() < 1){
            return
        }
        val keyframes = obj.copyKeyframes()
        obj.resetToSingleStaticValue()
        workspace.redoManager.add(KeyframeRestoreAction(keyframes, obj))
    }
    /**
     * Records the press snapshot together with whether obj is animating now, then clears it so a
     * later release without a matching begin adds no second action.
     */
    fun commitOldKeyframes(){
        if(obj.keyframeCount() < 1 ){
            return
        }
        if(oldKeyframes != null)
        {
            val b = obj.isAnimating()
            val action = KeyframeListUndoAction(
                oldKeyframes!!,
               obj,
                b
            )
            workspace.redoManager.add(action)
            oldKeyframes=null
        }
    }
    /**
     * Walks from the earliest keyframe forward, so keyframes ahead in the direction of travel have
     * already shifted. Each new time goes through AppUtils.clampDouble with values from
     * keyframeProvider, and a keyframe whose time comes back unchanged stays put. If that happens
     * to the first keyframe the loop stops at once, so with the first keyframe already pinned a
     * press moves nothing.
     */
    fun moveKeyframesLeft(){
        if(obj.keyframeCount() < 1){
            return
        }
        val keyframes = obj.getKeyframes()
        var anyMoveSuccess = false
        for(kf in keyframes){
            val oldTime = kf.startTime
            val newTime = AppUtils.clampDouble(oldTime - timePerMove, keyframeProvider.getStretchFactor(),keyframeProvider.getInPoint())
            if(newTime != oldTime ){
                obj.moveKeyframe(oldTime, newTime)
                 anyMoveSuccess=true
            }else{
                if(keyframes[0] == kf){
                    break
                }
            }
        }
        // Only when at least one keyframe moved does the callback get the first keyframe's start
        // time, as read after the moves.
        if(anyMoveSuccess){
            showAtKeyframeTime.doAction(keyframes[0].startTime)
        }
    }

    /**
     * Mirror of moveKeyframesLeft: it walks from the last keyframe backward, stops when the last
     * one cannot move, and reports the last keyframe's time.
     */
    fun moveKeyframesRight(){
        AppLogger.error(
            allKeyframeTag,
            "move right"
        )
        if(obj.keyframeCount() < 1){
            return
        }
        val keyframes = obj.getKeyframes()
        var anyMoveSuccess = false
        for(kf in keyframes.reversed()){
            val oldTime = kf.startTime
            val newTime = AppUtils.clampDouble(oldTime + timePerMove, keyframeProvider.getStretchFactor(),keyframeProvider.getInPoint())
            if(newTime != oldTime ){
                obj.moveKeyframe(oldTime, newTime)
                anyMoveSuccess=true
            }else{
                if(kf == keyframes.last()){
                    break
                }
            }
        }
        if(anyMoveSuccess){
            showAtKeyframeTime.doAction(keyframes.last().startTime)
        }
    }


    /**
     * Pastes the newest matching clipboard entry at the copied times, repeating the canPaste
     * checks on the entry returned. If obj is not animating it is switched to animated and emptied
     * first, so the paste replaces the static value; if it is already animating, existing
     * keyframes stay and the copied ones are added or update those at the same times. The undo
     * action keeps the previous keyframes and animating flag.
     */
    fun pasteKeyframesAtSameTime(){
        try{
           val copyabletem = ClipboardManager2.findLatest<List<Keyframe<K>>>(keyframeType, { t -> canPaste(t as CopyableKeyframes<K>) })
            if(copyabletem == null)
            {
                ToastUtils.showShortToast(context, R.string.no_same_keyframe)
                return
            }
            val item = copyabletem.getItem()
            if(item.size < 1)
            {
                AppLogger.error(allKeyframeTag, "current copied keyframe count < 1")
                return
            }
            val startValue : K? =  (item[0].startValue)
            val startValue1 = obj.getLastKeyframe().startValue as K
            if(startValue!!::class.java != startValue1!!::class.java)
            {

                AppLogger.error(
                    allKeyframeTag,
                    "type copied:" + startValue + " is not match current:" + startValue1
                )
                ToastUtils.showShortToast(context, R.string.no_same_keyframe)
                return
            }
            // type is match
            //clear current
            val oldKeyframes = obj.copyKeyframes()
            val animated = obj.isAnimating()
            if(!animated){
                obj.setAnimatedNow(true, 1)
                obj.removeAllKeyframes()
            }
            for( okf in item)
            {
                obj.addOrUpdateKeyframe(okf.startValue, okf.startTime, okf.interpolator, keyframeProvider.createKeyframeCreator(okf))
            }
            keyframeProvider.markDirty()
            workspace.redoManager.add(
                KeyframeListUndoAction(
                    oldKeyframes,
                    obj,
                    animated
                )
            )
        }catch (e: Exception)
        {
            // Any failure, including a null start value hitting !!, is shown as a toast and logged
            // instead of propagating.
            ToastUtils.showShortToast(context, e.message)
            AppLogger.error(allKeyframeTag, e)
        }

    }

    /**
     * Same flow as pasteKeyframesAtSameTime, but the copied set is shifted so its first keyframe
     * lands at keyframeProvider.getStartOffset().
     */
    fun pasteKeyframesWithOffset(){
        try{
            val copyabletem = ClipboardManager2.findLatest<List<Keyframe<K>>>(keyframeType, { t -> canPaste(t as CopyableKeyframes<K>) })
            if(copyabletem == null)
            {
                ToastUtils.showShortToast(context, R.string.no_same_keyframe)
                return
            }
            val item = copyabletem.getItem()
            if(item.size < 1)
            {
                AppLogger.error(allKeyframeTag, "current copied keyframe count < 1")
                return
            }
            val startValue : K? =  (item[0].startValue)
            val startValue1 = obj.getLastKeyframe().startValue as K
            if(startValue!!::class.java != startValue1!!::class.java)
            {

                AppLogger.error(
                    allKeyframeTag,
                    "type copied:" + startValue + " is not match current:" + startValue1
                )
                ToastUtils.showShortToast(context, R.string.no_same_keyframe)
                return
            }
            // type is match
            //clear current
            val kf = keyframeProvider.getStartOffset()
            val oldKeyframes = obj.copyKeyframes()
            val animated = obj.isAnimating()
            if(!animated){
                AppLogger.error(allKeyframeTag, "current obj is not animated")
                obj.setAnimatedNow(true, 1)
                obj.removeAllKeyframes()
            }else{
                AppLogger.error(allKeyframeTag, "current obj is  animated")
            }
            // Pasted keyframes keep their spacing: with a start offset of 2.0 and copies at 5.0
            // and 6.5, diff is -3.0 and they land at 2.0 and 3.5.
            val diff= kf - item[0].startTime
            AppLogger.error(allKeyframeTag, "offset diff:"+ diff + ",copiedkfs:" +
                    item.size)
            for( okf in item)
            {
                obj.addOrUpdateKeyframe(okf.startValue, okf.startTime + diff, okf.interpolator, keyframeProvider.createKeyframeCreator(okf))
            }
            // markDirty is posted to the main thread here, whereas the same-time paste calls it
            // directly.
            ThreadPools.postOnMain { keyframeProvider.markDirty() }
            workspace.redoManager.add(
                KeyframeListUndoAction(
                    oldKeyframes,
                    obj,
                    animated
                )
            )
        }catch (e: Exception)
        {
            ToastUtils.showShortToast(context, e.message)
            AppLogger.error(allKeyframeTag, e)
        }
    }
}
