/*
 * Hosts a K4LVideoTrimmer for one video url, which is read from the fragment arguments.
 * onCreateView builds the view, caps the trim length, registers this fragment as trim and player
 * listener, and loads the url. When the trimmer reports created GIFs, the fragment pops the back
 * stack and then posts the list to the GifResultListener on the main thread. Cancelling pops the
 * back stack too. Pausing stops playback, and destruction releases the trimmer.
 */
package app.album

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.MeTabFragment
import app.trimmer.GifResultListener
import app.trimmer.OnK4LVideoListener
import app.trimmer.OnTrimVideoListener
import app.ui.binding.FragmentClipBinding
import app.util2.ThreadPools
import com.elrirel.data.maker_entity.VideoToGifItem
import com.videotrimmer.K4LVideoTrimmer

class VideoTrimFragment() : MeTabFragment("clip"), OnTrimVideoListener, OnK4LVideoListener {

    // The url is kept in the arguments, so a trimmer the system makes again still has it.
    constructor(url: String) : this() {
        arguments = Bundle().apply { putString("url", url) }
    }

    /**
     * Throws if the arguments or the "url" key are missing, as happens when the no-arg constructor
     * is used without setting arguments.
     */
    val url: String get() = requireArguments().getString("url")!!

    override fun onVideoReady() {

    }

    override fun onTrimCancelled() {
        activity?.supportFragmentManager?.popBackStack()
    }

    override fun onGifObtained(obtainedGif: VideoToGifItem?) {
    }

    private var trimmer: K4LVideoTrimmer? = null
    lateinit var binding: FragmentClipBinding

    /**
     * Unlike the url, the listener is not stored in the arguments, so a fragment the system
     * recreates has it null and the ?. call skips delivery.
     */
    var listener: GifResultListener? = null
    fun setGifListener(listener: GifResultListener?) {
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentClipBinding.inflate(inflater, container, false)
        trimmer = binding.trimmer
        // The limit of 180 is passed straight to the trimmer, whose own units apply.
        trimmer!!.setMaxDuration(180)
        trimmer!!.setOnTrimVideoListener(this)
        trimmer!!.setOnK4LVideoListener(this)
        // The back stack is popped first, and the GIF list is then posted to the listener on the
        // main thread.
        trimmer!!.setCreateGifFinishListener { list ->
            activity?.supportFragmentManager?.popBackStack()
            ThreadPools.postOnMain {
                listener?.onGifsCreated(list)
            }
        }
        trimmer!!.setVideoURI(Uri.parse(url))
        trimmer!!.setVideoInformationVisibility(true)
        return binding.getRoot()
    }

    /**
     * Releases the trimmer when the fragment itself is destroyed, after the base class's
     * onDestroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        trimmer?.destroy()
    }

    /**
     * Stops playback when the fragment pauses, so the video does not keep playing while hidden.
     */
    override fun onPause() {
        super.onPause()
        if (trimmer != null) {
            if (trimmer?.player != null) {
                trimmer?.player?.setPlayWhenReady(false)
            }
        }
    }
}
