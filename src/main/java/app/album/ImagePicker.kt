/*
 * Opens the album picker as an AlbumPickerFragment added to a container view.
 * openPickerWithOptions is the single place that builds the ImagePickerConfig and commits the
 * fragment. openPicker, openPickerTrim and openVideoPicker are presets that all fix the selection
 * at exactly one item. They differ only in which media kinds are offered and whether videos are
 * trimmed. The fragment is added rather than replaced and goes on the back stack, so back closes
 * the picker and shows the screen below it again.
 */
package app.album

import androidx.fragment.app.FragmentActivity
import com.elrirel.R
import com.elrirel.data.maker_entity.ItemIsStringOrVideo
import app.callback.ActionCallback

object ImagePicker {
    val TAG = "ImagePicker"

    @JvmStatic
    fun getTag(): String {
        return TAG
    }

    @JvmStatic
    fun openPicker(
        fragmentId: Int,
        activity: FragmentActivity,
        title: String,
        onFinish: ActionCallback<List<ItemIsStringOrVideo>>
    ): AlbumPickerFragment {
        // Allows a single picture only: min and max are both 1 and videos are excluded.
        return openPickerWithOptions(fragmentId, activity, title, onFinish, minSelectCount = 1,
            maxSelectCount = 1, selectPicture = true, selectVideo = false, trimVideo = true)
    }

    /**
     * The default maxSelectCount of Int.MAX_VALUE means no limit, which
     * ImagePickerConfig.hasMaxSelectCount reports as false. nextText arrives as a string resource
     * id.
     */
    @JvmStatic
    fun openPickerWithOptions(
        fragmentId: Int,
        activity: FragmentActivity,
        title: String,
        onFinish: ActionCallback<List<ItemIsStringOrVideo>>,
        nextText: Int = R.string.custom_add,
        minSelectCount: Int = 1,
        maxSelectCount: Int = Int.MAX_VALUE,
        selectPicture: Boolean = true,
        selectVideo: Boolean = true,
        trimVideo: Boolean = true
    ): AlbumPickerFragment {
        val fm = activity.supportFragmentManager
        // The resolved button text shadows the resource-id parameter of the same name from here
        // on.
        val nextText = activity.getString(nextText)
        val config = ImagePickerConfig(
            title,
            nextText,
            selectVideo = selectVideo,
            selectPicture = selectPicture,
            showPictureFirst = false,
            showVideoFirst = false,
            finishAction = onFinish,
            minSelectCount = minSelectCount,
            maxSelectCount = maxSelectCount,
            trimVideo = trimVideo,
        )
        val f = AlbumPickerFragment(config, fragmentId)
        // The tag is built from the current millisecond time, and the commit runs asynchronously,
        // so the returned fragment may not be attached yet.
        val tag = "ImagePickerFragment" + System.currentTimeMillis()
        fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).add(fragmentId, f, tag)
            .addToBackStack(tag).commit()
        return f
    }

    @JvmStatic
    fun openPickerTrim(
        fragmentId: Int,
        activity: FragmentActivity,
        title: String,
        trimVideo: Boolean,
        onFinish: ActionCallback<List<ItemIsStringOrVideo>>
    ): AlbumPickerFragment {
        // Allows one item, picture or video, and the caller decides whether the video is trimmed.
        return openPickerWithOptions(fragmentId, activity, title, onFinish,
            minSelectCount = 1,  maxSelectCount = 1, selectPicture = true, selectVideo = true,
            trimVideo = trimVideo
        )
    }


    @JvmStatic
    fun openVideoPicker(
        fragmentId: Int,
        activity: FragmentActivity,
        title: String,
        trimVideo: Boolean,
        onFinish: ActionCallback<List<ItemIsStringOrVideo>>
    ): AlbumPickerFragment {
        // Allows one video only; pictures are excluded.
        return openPickerWithOptions(fragmentId, activity, title, onFinish,
            minSelectCount = 1,  maxSelectCount = 1, selectPicture = false, selectVideo = true,
            trimVideo = trimVideo
        )
    }
}
