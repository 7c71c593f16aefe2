/*
 * Base for reference-counted resources tied to a ResourceManager, which is held only weakly.
 * acquire and release change a shared count under the object's lock. Equality combines id, version
 * and getType, and fillState copies id and version into a state object.
 */
package ae.melvinor

import java.lang.ref.WeakReference
import layout.ae.resourcemanage.mode.AEResourceState

abstract class ManagedResource(calvivo: ResourceManager, @JvmField var id: Long, @Volatile
var refCount: Int = 0, protected var version: Int = ResourceRegistry.instanceCount) {
	@JvmField
	protected var calvivo: WeakReference<ResourceManager>
	 open fun acquire(): Int {
		synchronized(this) {
			return ++refCount
		}
	}

	 open fun onDispose() {
	}

	fun getId(): Long {
		return id
	}

	/**
	 * Throws if the manager has been garbage collected, because only a weak reference is kept.
	 */
	fun getCalvivo(): ResourceManager {
		return calvivo.get()!!
	}

	@JvmField
	protected var type: Int = -1

	override fun equals(obj: Any?): Boolean {
		if (this === obj) return true
		if (obj !is ManagedResource) return false
		if (id != obj.id) return false
		if (version != obj.version) return false
		return getType() == obj.getType()
	}

	 open fun getType(): Int {
		return type
	}

	 open fun release(): Int {
		synchronized(this) {
			return --refCount
		}
	}

	fun removeFromManager() {
		getCalvivo().markChanged()
	}

	 open fun <T : AEResourceState> fillState(state: T) {
		state.id = id
		state.version = version
	}

	/**
	 * Uses only id, which equal objects share, so the equals contract holds.
	 */
	override fun hashCode(): Int {
		return id.toInt()
	}

	init {
		this.calvivo = WeakReference<ResourceManager>(calvivo)
	}
}
