/*
 * Shows a bottom chooser dialog built from view_optional_picture, with some options hidden
 * depending on the entry point, and turns the user's pick into a ResourceHolder passed to a
 * callback. Every option first dismisses the dialog, then gets media from the image or video
 * picker, the added-resources screen, the publish list or a typed sticker URL. Creating resources
 * from picks, downloaded stickers and imported material happens on ThreadPools.submitNonNetwork,
 * and the callback is posted back to the main thread. The nested callback classes carry the
 * caller's onFinish through the download, purchase and selection steps.
 */
package app.picker

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import app.album.ImagePicker
import app.ae.audioselect.ResourceUtils
import app.callback.ActionCallback
import callback.ResultCallback
import app.callback.ResultCallback2
import app.catalog.MyPublishFragmentFactory
import app.dialog.DialogBuilder
import app.dialog3.SearchLauncher
import app.editor.popFragmentIfNeeded
import app.calvivo.ResourceManageHelper
import app.resource2.CommonResourceHelper
import app.ui.ToastUtils
import app.ui.WindowInsetsHelper
import app.util2.AppLogger
import app.util2.CancelToken
import app.util2.ThreadPools
import ae.melvinor.ResourceHolder
import callbacks.EditorView
import com.elrirel.R
import com.elrirel.mode.MyImageManage
import layout.ae.goods.data.AECommonResource

object PictureChooser {

	private val logTag = "ChooseImage"
	/**
	 * Offers the gallery, added resources and sticker URL options; video, video material and audio
	 * are hidden. The Boolean passed to onFinish is true only for a pick from added resources, and
	 * false for gallery and sticker results.
	 */
	fun showPictureChooser(workspace : EditorView, onFinish: ResultCallback<ResourceHolder, Boolean>) {
		DialogBuilder.create(workspace.getActivity(), R.layout.view_optional_picture).setViewVisible(R.id.video, false).setContainerView(R.id.optional_picture_dialog_container)
			.setViewVisible(R.id.videomaterial, false).setViewVisible(R.id.audio, false).setItemClickListener(object : DialogBuilder.ClickListener{
				override fun onClick(v: View?, lDialog: DialogBuilder?) {
					lDialog?.dismiss()
					ImagePicker.openPicker(workspace.currentIndex, workspace.getActivity(), workspace.getActivity().getString(R.string.choosepic)) { items ->
						if (items != null) {
							ThreadPools.submitNonNetwork {
								val res = workspace.effectsController.createFromItems(items)
								ThreadPools.postOnMain { onFinish.onResult(res, false) }
							}
						}
					}
				}
			}, R.id.picture_Gallery).setItemClickListener(object : DialogBuilder.ClickListener {
				override fun onClick(v: View?, lDialog: DialogBuilder?) {
					lDialog?.dismiss()
					ResourceManageHelper.addResourceManageFragmentWithSelect(workspace.currentIndex, workspace.getActivity(), workspace, workspace.effectsController, GalleryResultCallback(onFinish))
				}
			}, R.id.addedresources)
		.setItemClickListener(object : DialogBuilder.ClickListener {
			override fun onClick(v: View?, lDialog: DialogBuilder?) {
				lDialog?.dismiss()
				// The top screen is captured before requestInput so that, once a URL arrives,
				// removeUntil can drop every screen stacked above it. The cancel lambda does
				// nothing.
				val top = workspace.getSettings().topScreen
				workspace.requestInput({ url ->
					run {
						workspace.getSettings().removeUntil { item -> item.view == top }
						// An empty URL only logs an error, so onFinish is never called in that
						// case.
						if (TextUtils.isEmpty(url)) {
							AppLogger.error(logTag, "sticker url is empty")
						} else {
							MyImageManage.instance.loadImageWithListener(url, CancelToken.DEFAULT, StickerLoadCallback(workspace, onFinish))
						}
					}
				}, {})
			}
		}, R.id.picture_sticker).also { WindowInsetsHelper.syncDialogBarAppearance(it) }.show()
	}

	/**
	 * Turns a downloaded sticker file into a resource with getOrCreateResource on a worker thread.
	 * On failure it only toasts the exception text and never calls onFinish, and progress updates
	 * are ignored.
	 */
	class StickerLoadCallback(private val workspace: EditorView, private val onFinish: ResultCallback<ResourceHolder, Boolean>): MyImageManage.ImageLoadListener {
		override fun onProgress(url: String, finishrate: Float) {

		}

		override fun onFailed(url: String, ex: Exception, defaultLoadFailImg: Drawable) {
			ToastUtils.showShortToast(workspace.getActivity(), ex.toString())
		}

		override fun onFinish(url: String, localurl: String, drawable: Drawable) {
			ThreadPools.submitNonNetwork {
				val res = workspace.effectsController.getOrCreateResource(localurl, true)
				ThreadPools.postOnMain { onFinish.onResult(res, false) }
			}
		}
	}

	/**
	 * Forwards a selected added resource as (value, true) on the UI thread; a null selection is
	 * dropped without calling onFinish.
	 */
	class GalleryResultCallback(private val onFinish: ResultCallback<ResourceHolder, Boolean>): ActionCallback<ResourceHolder> {
		override fun doAction(value: ResourceHolder?) {
			if (value != null) {
				ThreadPools.runOnUiThread { onFinish.onResult(value, true) }
			}
		}
	}

	/**
	 * Uses the full chooser and forwards only the first two values, discarding the third Boolean
	 * named hasCrop here.
	 */
	fun showVideoChooser(workspace : EditorView, trimvideo : Boolean, onFinish: ResultCallback<ResourceHolder, Boolean>) {
		buildChooserDialog(workspace, trimvideo) { file, requestRecord, hasCrop -> onFinish.onResult(file, requestRecord) }
    }
    
    /**
     * Shows gallery, video, video material, added resources and sticker; only audio is hidden. The
     * second Boolean is true only for added resources. The third is true for gallery and video
     * picks, false for added resources, and res.createdNew for stickers and video material.
     */
    fun buildChooserDialog(workspace : EditorView, trimvideo : Boolean, onFinish: ResultCallback2<ResourceHolder, Boolean, Boolean>) {
		DialogBuilder.create(workspace.getActivity(), R.layout.view_optional_picture).setViewVisible(R.id.audio, false).setContainerView(R.id.optional_picture_dialog_container)
			.setItemClickListener(object : DialogBuilder.ClickListener {
				override fun onClick(v: View?, lDialog: DialogBuilder?) {
					lDialog?.dismiss()
					ImagePicker.openPicker(workspace.currentIndex, workspace.getActivity(), workspace.getActivity().getString(R.string.choosepic)) { items ->
						if (items != null) {
							ThreadPools.submitNonNetwork {
								val res = workspace.effectsController.createFromItems(items)
								ThreadPools.postOnMain { onFinish.onResult(res, false, true) }
							}
						}
					}
				}
			}, R.id.picture_Gallery).setItemClickListener(object : DialogBuilder.ClickListener {
				override fun onClick(v: View?, lDialog: DialogBuilder?) {
					lDialog?.dismiss()
					// Follows the same flow as the gallery option but through the video picker,
					// with trimvideo passed through.
					ImagePicker.openVideoPicker(workspace.currentIndex, workspace.getActivity(), workspace.getActivity().getString(R.string.choosepic), trimvideo) { items ->
						if (items != null) {
							ThreadPools.submitNonNetwork {
								val res = workspace.effectsController.createFromItems(items)
								ThreadPools.postOnMain { onFinish.onResult(res, false, true) }
							}
						}
					}
				}
			}, R.id.video).setItemClickListener(object : DialogBuilder.ClickListener {
				override fun onClick(v: View?, lDialog: DialogBuilder?) {
					lDialog?.dismiss()
					// Opens the publish list with the green-screen type. The chosen
					// AECommonResource goes through VideoResourceCallback before anything reaches
					// onFinish.
					MyPublishFragmentFactory.showMyPublishFragment(workspace.currentIndex, workspace.getActivity(), false,
						SearchLauncher.greenScreenType, VideoResourceCallback(workspace, onFinish))
				}
			}, R.id.videomaterial).setItemClickListener(object : DialogBuilder.ClickListener {
				override fun onClick(v: View?, lDialog: DialogBuilder?) {
					lDialog?.dismiss()
					ResourceManageHelper.addResourceManageFragmentWithSelect(workspace.currentIndex, workspace.getActivity(), workspace, workspace.effectsController, VideoCropCallback(onFinish))
				}
			}, R.id.addedresources)
		.setItemClickListener(object : DialogBuilder.ClickListener {
			override fun onClick(v: View?, lDialog: DialogBuilder?) {
				lDialog?.dismiss()
				val top = workspace.getSettings().topScreen
				workspace.requestInput({ url ->
					run {
						workspace.getSettings().removeUntil { item -> item.view == top }
						if (TextUtils.isEmpty(url)) {
							AppLogger.error(logTag, "sticker url is empty")
						} else {
							MyImageManage.instance.loadImageWithListener(url, CancelToken.DEFAULT, StickerResultCallback(workspace, onFinish))
						}
					}
				}, {})
			}
		}, R.id.picture_sticker).also { WindowInsetsHelper.syncDialogBarAppearance(it) }.show()
    }

	/**
	 * Unlike StickerLoadCallback, it uses createMediaResource, so onFinish also learns through
	 * createdNew whether a new resource was made.
	 */
	class StickerResultCallback(private val workspace: EditorView, private val onFinish: ResultCallback2<ResourceHolder, Boolean, Boolean>): MyImageManage.ImageLoadListener {
		override fun onProgress(url: String, finishrate: Float) {

		}

		override fun onFailed(url: String, ex: Exception, defaultLoadFailImg: Drawable) {
			ToastUtils.showShortToast(workspace.getActivity(), ex.toString())
		}

		override fun onFinish(url: String, localurl: String, drawable: Drawable) {
			ThreadPools.submitNonNetwork {
				val res = workspace.effectsController.createMediaResource(localurl, true)
				ThreadPools.postOnMain { onFinish.onResult(res.resource, false, res.createdNew) }
			}
		}
	}

	class VideoResourceCallback(private val workspace: EditorView, private val onFinish: ResultCallback2<ResourceHolder, Boolean, Boolean>): ActionCallback<AECommonResource> {
		override fun doAction(value: AECommonResource) {
			// Hands the resource to checkAndBuy; importing continues only when checkAndBuy invokes
			// VideoImportCallback.
			CommonResourceHelper.checkAndBuy(value, false, workspace.getActivity(), false, VideoImportCallback(value, workspace, onFinish), true, null)
		}

		class VideoImportCallback(private val resource: AECommonResource, private val workspace: EditorView, private val onFinish: ResultCallback2<ResourceHolder, Boolean, Boolean>): ActionCallback<String> {
			/**
			 * The input string is not used. The resource's cached files are listed and only the
			 * first is imported; an empty list ends without calling onFinish.
			 */
			override fun doAction(input: String) {
				val path = ResourceUtils.listCachedFiles(resource)
				if(path.size > 0) {
					AppLogger.error("import", "import video :%s", path[0])
					ThreadPools.submitNonNetwork {
						val res = workspace.effectsController.createMediaResource(path[0], true)
						ThreadPools.postOnMain {
							run {
								// popFragmentIfNeeded runs before onFinish inside the same
								// main-thread post, so the caller receives the resource after that
								// call.
								popFragmentIfNeeded(workspace.getActivity())
								onFinish.onResult(res.resource, false, res.createdNew)
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reports an added-resource pick as (value, true, false) on the UI thread and logs its
	 * isDisposed state first; a null value is dropped.
	 */
	class VideoCropCallback(private val onFinish: ResultCallback2<ResourceHolder, Boolean, Boolean>): ActionCallback<ResourceHolder> {
		override fun doAction(value: ResourceHolder?) {
			if (value != null) {
				ThreadPools.runOnUiThread {
					run {
						AppLogger.error(logTag, "has crop on res value:" + value.isDisposed)
						onFinish.onResult(value, true, false)
					}
				}
			}
		}
	}
}
