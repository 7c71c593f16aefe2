/*
 * Describes one audio clip placed at a start time with trim bounds and optional effects.
 * createSource reads PCM from the attached layer's waveform, and release frees the separate
 * PcmSource given at construction.
 */
package app.audio

import app.audio.effect.AudioDataSource
import app.audio.effect.AudioEffectFilter
import app.audio.effect.LayerAudioSource
import app.audio.effect.PcmSource
import com.airbnb.lottie.model.layer.ImageLayer

class AudioClip(
    val startTime:Double,
    val source: PcmSource,
    var trimStart:Double=0.0,
    var trimEnd:Double=0.0,
    var effects: ArrayList<AudioEffectFilter>?=null,
    var layer: ImageLayer?=null
) {

    fun createSource(): AudioDataSource {
        // Requires layer to be set; a null layer throws here. Any non-empty effects list wraps the
        // source in an EffectChainDecoder.
        val source:AudioDataSource = LayerAudioSource(layer!!,layer!!.waveform)
        val fx=effects
        if(fx!=null && fx.size>=1){
            return EffectChainDecoder(source,fx)
        }
        return source

    }

    fun release(){
        source.release()
    }
}
