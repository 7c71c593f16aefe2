/*
 * Lets the user pick one image or video and attach it as a new layer to an image-layer transition
 * edit session. showPanel saves the workspace state, pushes a status panel and opens the album
 * picker. A selection is imported on a background thread, and the result comes back to the main
 * thread and goes through attachMedia. Each step rechecks isActive, so a change to the workspace,
 * composition or lifecycle in between ends in a stale error and cleanup instead of an edit.
 * dispose runs when the panel is popped: it unregisters callbacks, closes the session unless the
 * transition was created, and removes the picker dialog, retrying later if fragment state is
 * saved.
 */
package layout.ae.ui.transitions

import android.graphics.RectF
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import app.album.AlbumPickerFragment
import app.album.ImagePicker
import app.util2.ThreadPools

import ae.melvinor.ResourceHolder
import ae.melvinor.ResourceManager

import callbacks.EditorView

import com.airbnb.lottie.model.layer.CompositionModel
import com.airbnb.lottie.model.layer.ImageLayer
import com.airbnb.lottie.model.layer.Layer
import com.elrirel.R
import com.elrirel.data.maker_entity.ItemIsStringOrVideo

import layout.ae.transitions.ImageLayerTransitions

/**
 * onCreated receives the session only after the new layer is inserted, and onStale runs after a
 * stale error has been shown. With closeLiveOnCancel false, dispose leaves the session unclosed
 * even when no media was attached.
 */
internal class ImageTransitionMediaPicker(
	private val source: Layer,
	private val workspace: EditorView,
	private val live: ImageLayerTransitions.EditSession =
		ImageLayerTransitions.EditSession(workspace, source.getContainerParent()),
	private val closeLiveOnCancel: Boolean = true,
	private val dependencies: Dependencies = Dependencies(),
	private val onStale: () -> Unit = {},
	private val onCreated: (ImageLayerTransitions.EditSession) -> Unit
) {
	private val activity = workspace.activity
	private val composition = workspace.composition
	// These are captured at construction, and isActive compares them by identity, so replacing the
	// workspace state or composition makes every later step stale.
	private val initialState = workspace.workspaceState
	private val container = source.getContainerParent()
	private val mediaManager = workspace.effectsController
	private val panelController = workspace.settings
	private val fragmentManager = activity.supportFragmentManager
	private val panel = ImageTransitionEditor.Panel(
		workspace,
		R.string.image_transition_choose_media,
		true
	)
	private val statusView = TextView(activity).apply {
		tag = "image_transition_media_status"
		text = activity.getString(R.string.image_transition_choose_media)
		setTextColor(activity.getColor(R.color.text))
		textSize = 14f
		minimumHeight = (48 * activity.resources.displayMetrics.density).toInt()
	}

	// importMediaInBackground reads this on a worker thread, so it must see writes made on the
	// main thread.
	@Volatile
	private var disposed = false
	// importStarted is set before validation, so a second selection is ignored even when the first
	// one failed. resultHandled lets onImportFinished act at most once. finished keeps dispose
	// from closing a session that has already been handed to onCreated.
	private var importStarted = false
	private var resultHandled = false
	private var finished = false
	private var mediaDialog: AlbumPickerFragment? = null
	private var mediaDialogTag: String? = null
	private var transactionPending = false

	// ON_RESUME retries popMediaDialog, because a pop is skipped while the fragment manager's
	// state is saved.
	private val lifecycleObserver = LifecycleEventObserver { _, event ->
		when (event) {
			Lifecycle.Event.ON_STOP -> hidePanel()
			Lifecycle.Event.ON_RESUME -> if (disposed) popMediaDialog()
			Lifecycle.Event.ON_DESTROY -> {
				hidePanel()
				mediaDialogTag = null
				unregisterLifecycle()
			}
			else -> Unit
		}
	}
	// Closes the panel when the picker fragment is destroyed before any import started, which
	// covers the picker being dismissed without a selection.
	private val fragmentCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
		override fun onFragmentDestroyed(fm: FragmentManager, fragment: Fragment) {
			if (fragment === mediaDialog && !importStarted) hidePanel()
		}
	}

	fun showPanel() {
		workspace.saveState()
		panel.body.addView(statusView)
		panel.close.setOnClickListener { hidePanel() }
		panel.onPop = { dispose() }
		activity.lifecycle.addObserver(lifecycleObserver)
		fragmentManager.registerFragmentLifecycleCallbacks(fragmentCallbacks, false)
		panelController.push(panel)
		// While this is true, popMediaDialog returns early because the picker's tag is not known
		// yet. The finally block repeats the pop if dispose ran while the picker was opening.
		transactionPending = true
		try {
			mediaDialog = ImagePicker.openPickerWithOptions(
				workspace.currentIndex,
				activity,
				activity.getString(R.string.image_transition_choose_media),
				{ items -> onItemsSelected(items) },
				R.string.custom_add,
				1,
				1,
				true,
				true,
				true
			).also { mediaDialogTag = it?.tag }
		} catch (e: Exception) {
			showImportError()
		} finally {
			transactionPending = false
			if (disposed) popMediaDialog()
		}
	}

	fun onItemsSelected(items: List<ItemIsStringOrVideo>) {
		if (disposed || importStarted) return
		importStarted = true
		if (items.size != 1) {
			showImportError()
			return
		}
		if (!isActive()) {
			showImportError(stale = true)
			return
		}

		// Copied so that the background task works on its own list.
		val selected = items.toList()
		statusView.setText(R.string.image_transition_preparing_media)
		dependencies.background { importMediaInBackground(selected) }
	}

	private fun importMediaInBackground(items: List<ItemIsStringOrVideo>) {
		if (disposed) return
		// runCatching turns any throwable from the import into a failed Result, which is then
		// posted to the main thread.
		val result = runCatching { dependencies.importMedia(mediaManager, items) }
		dependencies.ui { onImportFinished(result, items) }
	}

	private fun onImportFinished(
		result: Result<ResourceHolder>,
		items: List<ItemIsStringOrVideo>
	) {
		if (resultHandled) return
		resultHandled = true
		// items holds exactly one element here, because onItemsSelected rejects any other count.
		result.onSuccess { attachMedia(it, items.single().isVideo()) }
			.onFailure {
				if (!disposed) showImportError()
			}
	}

	fun attachMedia(resource: ResourceHolder, video: Boolean) {
		if (!isActive()) {
			cleanUpLayers(resource, null)
			if (!disposed) showImportError(stale = true)
			return
		}
		var attachmentStarted = false
		var layer: ImageLayer? = null
		try {
			// A failed check throws IllegalStateException. It is reported as a plain failure,
			// because attachmentStarted is still false at this point.
			check(!resource.isReadOnly()) { "Only image/video media can be connected" }

			layer = dependencies.createLayer(workspace, container, resource, video)
			check(isActive()) { "Transition source is no longer active" }
			// Only an IllegalStateException thrown after this point, that is from
			// insertTransition, is reported as stale.
			attachmentStarted = true
			live.insertTransition(source, layer)
		} catch (e: Exception) {
			// The layer may already be part of the transition even though a later step threw.
			val addedLayer = layer
			// The transition counts as created when the new layer is in the container and the plan
			// has an image for its id. In that case the exception is ignored and complete runs.
			val completedBeforeStateChange = addedLayer != null &&
				container.getLayers().any { it === addedLayer } &&
				live.plan.getImage(addedLayer.getLayerId()) != null
			if (completedBeforeStateChange) {
				complete()
				return
			}

			cleanUpLayers(resource, layer)
			if (!disposed) {
				showImportError(stale = attachmentStarted && e is IllegalStateException)
			}
			return
		}
		complete()
	}

	private fun complete() {
		// Set before the panel is popped, so that a dispose triggered by the pop does not close
		// the session that onCreated receives.
		finished = true
		panelController.popUntil(panel)
		onCreated(live)
	}

	fun hidePanel() {
		if (disposed) return
		panelController.popUntil(panel)
	}

	// Removes the picker's back-stack entry by tag, inclusive, then stops observing the activity
	// lifecycle. When state is saved, it returns with the observer still registered, so the
	// ON_RESUME handler retries.
	fun popMediaDialog() {
		// Deferred while the picker is still being opened.
		if (transactionPending) return
		val tag = mediaDialogTag
		if (tag == null) {
			unregisterLifecycle()
			return
		}
		if (fragmentManager.isDestroyed()) {
			mediaDialogTag = null
			unregisterLifecycle()
			return
		}
		if (fragmentManager.isStateSaved()) return
		fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
		mediaDialogTag = null
		unregisterLifecycle()
	}

	private fun unregisterLifecycle() {
		activity.lifecycle.removeObserver(lifecycleObserver)
	}

	fun dispose() {
		if (disposed) return
		disposed = true
		fragmentManager.unregisterFragmentLifecycleCallbacks(fragmentCallbacks)
		if (!finished && closeLiveOnCancel) live.close()
		popMediaDialog()
	}

	// Every condition must hold: the same composition and workspace state as at construction, a
	// ready state, an activity at least STARTED, the source still a child of the root container,
	// and requirementOf(source) equal to 0.
	private fun isActive(): Boolean =
		!disposed &&
				workspace.composition === composition &&
				workspace.workspaceState === initialState &&
				initialState.isReady &&
				activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
				composition.getRootModel() === container &&
				source.getContainerParent() === container &&
				container.getLayers().any { it === source } &&
				ImageLayerTransitions.requirementOf(source) == 0

	// When a layer was created, it is removed from the resource only if it never entered the
	// container. When none was, every resource layer parented to the container but missing from
	// its layer list is removed. The resource is then released off the main thread and saved only
	// if tryRemoveResource reports a removal.
	private fun cleanUpLayers(resource: ResourceHolder, created: ImageLayer?) {
		created?.takeIf { layer ->
			container.getLayers().none { it === layer }
		}?.also { layer ->
			if (resource.containsLayer(layer)) resource.removeLayer(layer)
		}
		if (created == null) {
			resource.getLayers().forEach { layer ->
				if (layer.getContainerParent() !== container) return@forEach
				if (container.getLayers().any { it === layer }) return@forEach
				if (resource.containsLayer(layer)) {
					resource.removeLayer(layer)
				}
			}
		}
		dependencies.background { releaseResource(resource) }
	}

	private fun releaseResource(resource: ResourceHolder) {
		if (mediaManager.tryRemoveResource(resource)) mediaManager.saveModified()
	}

	// Does nothing after dispose. A stale error also calls onStale after the panel is closed.
	private fun showImportError(stale: Boolean = false) {
		if (disposed) return
		Toast.makeText(
			activity,
			if (stale) R.string.image_transition_stale else R.string.image_transition_media_failed,
			Toast.LENGTH_LONG
		).show()
		hidePanel()
		if (stale) onStale()
	}

	companion object {
		private fun createDetachedLayer(
			workspace: EditorView,
			comp: CompositionModel,
			resource: ResourceHolder,
			video: Boolean
		): ImageLayer {
			val composition = comp.getComposition()
			val width = resource.resource.getRenderWidth().toFloat()
			val height = resource.resource.getRenderHeight().toFloat()
			require(width > 0 && height > 0)
			// Videos use the resource's duration. Images use the workspace default when it is
			// positive, otherwise 4000.0. A non-finite or non-positive result fails the require
			// below.
			val duration = if (video) resource.resource.getDuration()
			else workspace.defaultDuration.takeIf { it > 0 }?.toDouble() ?: 4000.0
			require(duration.isFinite() && duration > 0)
			// Fits the media inside the composition, keeping its aspect ratio, and centres it. A
			// 1080x1920 composition and a 2000x1000 image give scale min(0.54, 1.92) = 0.54, a
			// 1080x540 size and the rect (0, 690, 1080, 1230).
			val scale = minOf(
				composition.getWidth() / width,
				composition.getHeight() / height
			)
			val scaledWidth = width * scale
			val scaledHeight = height * scale
			val left = (composition.getWidth() - scaledWidth) / 2f
			val top = (composition.getHeight() - scaledHeight) / 2f
			return ImageLayer(
				composition,
				comp,
				resource,
				RectF(left, top, left + scaledWidth, top + scaledHeight),
				false,
				""
			).apply {
				setEdgeConstructEnabled(false)
				setTimeRange(0.0, duration)
			}
		}
	}

	// Hooks for threading, import and layer creation. By default, background work runs on the
	// non-network pool, UI work is posted to the main thread, media is imported with
	// ResourceManager.createFromItems, and layers are built with createDetachedLayer.
	class Dependencies(
		val background: (() -> Unit) -> Unit = { action ->
			ThreadPools.submitNonNetwork { action() }
		},
		val ui: (() -> Unit) -> Unit = { action ->
			ThreadPools.postOnMain { action() }
		},
		val importMedia: (
			ResourceManager,
			List<ItemIsStringOrVideo>
		) -> ResourceHolder = ResourceManager::createFromItems,
		val createLayer: (
			EditorView,
			CompositionModel,
			ResourceHolder,
			Boolean
		) -> ImageLayer = ::createDetachedLayer
	)
}
