/*
 * Supplies the audio side of the resource selector: it filters scanned files by playable
 * extension, size and location, and it binds each row with the file size, metadata and a
 * play/pause toggle, plus single-choice selection. Metadata is read lazily. Binding a row that has
 * no musicInfo starts a background read, and the result is applied on the main thread, where it
 * refreshes the row and adds artist and album as search text. A single MusicPresenter, created on
 * first play, serves all rows. playingItem records which row is playing and is cleared on stop or
 * on completion, and onRelease destroys the presenter.
 */
package layout.ui.resselector

import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import app.async.HideListener
import app.callback.ActionCallback
import com.elrirel.R
import com.elrirel.utils.FileUtils
import app.config.MakerHub
import layout.ae.ui.cutmp3.Mp3InfoUtils
import layout.ae.ui.cutmp3.MusicInfo
import layout.ae.ui.cutmp3.MusicPresenter
import layout.ui.resselector.ResourceSelectorFragment.BaseUIType
import layout.ui.resselector.ResourceSelectorFragment.FileDataHandler
import analytics.MediaFrameCache
import app.recycler2.CommonViewHolder
import app.dialog3.TaggedTextList
import app.util2.AppLogger
import app.util2.ImageTypeUtils
import app.util2.ThreadPools

class Mp3DataHandler(private val finishOnSelect: Boolean, private val maxFileSize: Int) : FileDataHandler(ImageTypeUtils.getPlayableAudioExt()) {
    /**
     * The row whose icon shows pause; bindItem compares each row against it to pick the icon.
     */
    private var playingItem: TaggedTextList<AudioUIType>? = null
    private var presenter: MusicPresenter? = null
    /**
     * Files whose path contains this directory are exempt from the minimum-size filter in
     * createUIType.
     */
    private val musicDir: String
    private var title: String = ""

    companion object {
        /**
         * initMusicInfo calls this from a worker thread, so the fragment is touched only after the
         * work is posted to the main thread.
         */
        fun onMusicInfoReady(handler: Mp3DataHandler, item: TaggedTextList<BaseUIType>, type: AudioUIType) {
            ThreadPools.postOnMain {
                applyMusicInfo(handler, item, type)
            }
        }

        /**
         * The row is rebound first. Artist and album are then added as extra text on the list
         * entry, so search also matches them.
         */
        fun applyMusicInfo(handler: Mp3DataHandler, item: TaggedTextList<BaseUIType>, type: AudioUIType) {
            val ff = handler.weakOwner?.get() as ResourceSelectorFragment<BaseUIType>?
            ff?.updateItem(item)
            type.musicInfo?.artist?.let { item.addText(it) }
            type.musicInfo?.album?.let {
                item.addText(it)
            }
        }

        /**
         * Tapping the playing row stops it. Tapping any other row marks the button selected and
         * plays that row, and playAudio refreshes the row that was playing before. The icon then
         * follows the button's new selected state: selected shows pause, unselected shows play.
         */
        fun onPlayClick(type: BaseUIType?, item: TaggedTextList<BaseUIType>, handler: Mp3DataHandler, svg: ImageView, it: View) {
            if (type is AudioUIType) {
                if (item == handler.playingItem) {
                    //当前正在播放的暂停
                    handler.stopPlaying()
                    it.setSelected(false)
                } else {
                    //点击了播放按钮
                    it.setSelected(true)
                    handler.playAudio(item as TaggedTextList<AudioUIType>)
                }
                if (!(it.isSelected())) {
                    svg.setImageResource(R.drawable.jc_click_play_selector)
                } else {
                    svg.setImageResource(R.drawable.jc_click_pause_selector)
                }
            }
        }

        /**
         * This has the same single-choice rule as the font handler. Unlike there, it confirms
         * whenever finishOnSelect is set, whether the box was checked or unchecked.
         */
        fun onAudioChecked(handler: Mp3DataHandler, type: BaseUIType, button: CompoundButton, b: Boolean) {
            val ff = handler.weakOwner?.get() as ResourceSelectorFragment<BaseUIType>? ?: return
            if (b) {
                for (p in ff.getAllItems()) {
                    if (p.item != type && p.item!!.selected) {
                        p.item!!.selected = false
                        ff.updateItem(p)
                    }
                }
            }
            type.selected = b
            //只能支持单选
            val selectedItems = ff.getSelectedItems()
            if (selectedItems.size > 0) {
                ff.binding.title.setText(handler.title + "(" + selectedItems.size + ")")
            } else {
                ff.binding.title.setText(handler.title)
            }

            if (handler.finishOnSelect) {
                //直接确认
                ff.confirmSelection()
            }
        }

        /**
         * playingItem is cleared before the rebind, so the finished row is drawn with the play
         * icon.
         */
        fun onPlayComplete(handler: Mp3DataHandler, item: TaggedTextList<AudioUIType>) {
            handler.playingItem = null
            val ff = handler.weakOwner?.get() as ResourceSelectorFragment<BaseUIType>? ?: return
            ff.updateItem(item as TaggedTextList<BaseUIType>)
        }
    }

    /**
     * The app's own cache, data and workspace directories are added to excludeDirs; the external
     * cache is added only when the system returns one.
     */
    init {
        //pub audio dir
        this.musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).absolutePath
        AppLogger.error(AudioFilePicker.getAudioTypeName(),"pub audio dir:${musicDir}")
        val cacheDir = MakerHub.getCurrentActivity().externalCacheDir
        if (cacheDir != null) {
            excludeDirs.add(cacheDir.absolutePath)
        }
        excludeDirs.add(FileUtils.getAppDataDir())
        excludeDirs.add(FileUtils.getWorkspaceRootDir())
        excludeDirs.add(FileUtils.getBaseCacheDir(MakerHub.getCurrentActivity()))
        excludeDirs.add(FileUtils.getWorkspacesDirNoCreate(MakerHub.getCurrentActivity()))
        excludeDirs.add(FileUtils.getCacheDirPath(MakerHub.getCurrentActivity()))
    }

    /**
     * The presenter is cleared after it is destroyed, so a later playAudio builds a new one.
     */
    override fun onRelease() {
        super.onRelease()
        if (presenter != null) {
            presenter!!.onDestroy()
            presenter = null
        }
    }

    override fun getCacheKey(): String {
        return "mp3_list_cache5"
    }

    override fun getPageSize(): Int {
        return R.layout.enumerate_audio_item
    }

    override fun attach(ff: ResourceSelectorFragment<BaseUIType>) {
        super@Mp3DataHandler.attach(ff)
        title = ff.getString(R.string.enumerate_mp3)
        ff.binding.title.setText(title)
    }

    /**
     * The main title is always the file name. The subtitle is the size, and once metadata is
     * loaded and has a title it reads "<size> (<title>)".
     */
    override fun bindItem(holder: CommonViewHolder?, searchitem: TaggedTextList<BaseUIType>, position: Int) {
        if (holder != null) {
            val type = searchitem.item
            if (type is AudioUIType) {
                if (type.musicInfo == null) {
                    holder.setText2(R.id.maintitle, type.fileName)
                    // The lambda parameter shadows the outer type; the callback receives the same
                    // object.
                    type.initMusicInfo { type ->
                        onMusicInfoReady(this, searchitem, type)
                    }
                } else {
                    holder.setText2(R.id.maintitle, type.fileName)
                }

                if (type.musicInfo != null) {
                    if (!TextUtils.isEmpty(type.musicInfo?.title)) {
                        holder.setText2(R.id.subtitle, FileUtils.formatFileSize(type.fileSize) + " (" + type.musicInfo!!.title?.trim() + ")")
                    } else {
                        holder.setText2(R.id.subtitle, FileUtils.formatFileSize(type.fileSize))
                    }
                } else {
                    holder.setText2(R.id.subtitle, FileUtils.formatFileSize(type.fileSize))
                }
                val svg = holder.getView(R.id.svgview) as ImageView

                // Invalid rows lose their icon and are removed from the fragment instead of being
                // wired up.
                if (!type.invalid) {
                    if (searchitem == playingItem) {
                        svg.isSelected = true
                        svg.setImageResource(R.drawable.jc_click_pause_selector)
                    } else {
                        svg.isSelected = false
                        svg.setImageResource(R.drawable.jc_click_play_selector)
                    }

                    // The click handler captures this row's svg, so only that icon is switched.
                    svg.setOnClickListener(View.OnClickListener { v: View ->
                        onPlayClick(type, searchitem, this, svg, v)
                    }
                    )
                    val checkBox = holder.getView(R.id.radioButton) as CheckBox
                    //注意，这里是在设置isChecked事件监听前赋值，因此初始化时不会触发事件回调
                    checkBox.setOnCheckedChangeListener(null)
                    checkBox.isChecked = type.selected
                    checkBox.setOnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
                        onAudioChecked(this, type, compoundButton, b)
                    }
                } else {
                    //清理绑定信息
                    svg.setImageDrawable(null)
                    val ff = weakOwner?.get() as ResourceSelectorFragment<BaseUIType>?
                    ff?.removeItem(searchitem)
                }
            }
        }
    }

    /**
     * Filters run in order: exclusion, base acceptance, any path containing "wx_camera_", and size
     * above maxFileSize. A file outside musicDir is also dropped below 100 * 1024 = 102400: a 50 K
     * file in a download folder is skipped, while the same file under the music directory is kept.
     */
    override fun createUIType(path: String): BaseUIType? {
        if (this.isExcluded(path)) return null
        if (!isAcceptedPath(path)) return null
        if (path.contains("wx_camera_")) return null
        if (FileUtils.getAvailableSize(path) > maxFileSize) return null
        val ext: String = FileUtils.getFileExt(path)
        if (supportedExts.contains(ext)) {
            if (!path.contains(musicDir) && FileUtils.getAvailableSize(path) < 100 * 1024) {
                AppLogger.error(AudioFilePicker.getAudioTypeName(),"audio < 100 K ,so don't show it ,path:$path")
                return null
            }
            // isMp3 is true only when the extension equals "mp3" exactly.
            return AudioUIType(path, ext == "mp3")
        }
        return null
    }

    override fun isAcceptedPath(path: String): Boolean {
        return super.isAcceptedPath(path)
    }

    /**
     * Asking to play the row that is already playing does nothing. The presenter is created on
     * first use with the fragment's context, and the completion callback is bound to this call's
     * item, so finishing reports the row that was started.
     */
    fun playAudio(it: TaggedTextList<AudioUIType>) {
        if (it == playingItem) {
            return
        }
        if (playingItem != null) {
            val ff = weakOwner?.get() as ResourceSelectorFragment<BaseUIType>?
            ff?.updateItem(playingItem!! as TaggedTextList<BaseUIType>)
        }
        playingItem = it
        if (presenter == null) {
            presenter = MusicPresenter(
                (weakOwner?.get() as ResourceSelectorFragment<BaseUIType>?)?.context,
                MusicPresenter.DefaultUIHandlerImpl(0, 0)
            )
        }
        presenter!!.setmSelMp3Path(it.item.path)
        presenter!!.play()
        presenter!!.onCompleteCallback = HideListener {
            onPlayComplete(this, it)
        }
    }

    /**
     * Playback is paused, not released; the presenter stays for the next playAudio.
     */
    fun stopPlaying() {
        playingItem = null
        presenter?.pause()
    }

    class AudioUIType(path: String, val isMp3: Boolean) : BaseUIType(path) {
        var duration = 0
        var musicInfo: MusicInfo? = null

        /**
         * If musicInfo already exists, onFinish runs at once on the caller's thread. Otherwise a
         * worker reads the duration, falling back to 0 when no info is available, and reads tag
         * info only for mp3 files. onFinish runs only when that read gives a result, so for other
         * formats musicInfo stays null and the callback never comes.
         */
        fun initMusicInfo(onFinish: ActionCallback<AudioUIType>) {
            if (musicInfo != null) {
                //已经初始化了
                onFinish.doAction(this)
                return
            }
            //异步读取时长
            val type = this
            ThreadPools.submitNonNetwork {
                val imageInfo = MediaFrameCache.getInstance().getImageInfo(path)
                duration = (imageInfo?.duration ?: 0).toInt()
                val ext = FileUtils.getFileExt(type.path)
                if (duration <= 0) {
                    AppLogger.error(AudioFilePicker.getAudioTypeName(),"failed to get music duration :$path")
                }
                if (ext == "mp3") {
                    musicInfo = Mp3InfoUtils.readMp3Info(
                        MakerHub.getCurrentActivity(),
                        path
                    )
                    if (musicInfo != null) {
                        onFinish.doAction(type)
                    }
                }
            }
        }
    }
}
