/*
 * Pairs a loaded texture parameter with the sampler used to read it.
 */
package app.data

import app.render2.TextureParam
import com.google.android.filament.TextureSampler

class TextureBinding(val textout:TextureParam, val sampler:TextureSampler)
