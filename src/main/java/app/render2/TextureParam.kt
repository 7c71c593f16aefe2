/*
 * Binds a named Filament texture to a material instance, skipping setParameter when that instance
 * and sampler were already bound. A weak reference keeps the instance collectable.
 */
package app.render2

import com.google.android.filament.MaterialInstance
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import java.lang.ref.WeakReference

class TextureParam(val name: String, val texture: Texture) {
    private var boundInstance: WeakReference<MaterialInstance>? = null
    private var sampler: TextureSampler? = null

    fun bindTo(materialInstance: MaterialInstance, sampler: TextureSampler) {
        // Once the instance is collected, get() returns null and the next call binds again.
        if (boundInstance?.get() == materialInstance && this.sampler == sampler) {
            return
        }
        boundInstance = WeakReference(materialInstance)
        this.sampler = sampler
        materialInstance.setParameter(name, texture, sampler)
    }
}
