/*
 * Serializable description of an audio resource: its uri, raw start and end positions, sample
 * rate, file extension and name. The sample rate defaults to whatever PcmTimeUtils reports when
 * the object is created. Equality and hashing define when two audio states count as the same clip.
 */
package layout.ae.resourcemanage.mode

import app.audio.effect.PcmTimeUtils

import java.io.Serializable

class AEAudioState : Serializable {
    var uri: String = ""
    var rawEnd = 0L
    var rawStart = 0L
    var fileExt = ""
    var sampleRate: Int = PcmTimeUtils.getSampleRate()
    var name = ""


    /**
     * fileExt plays no part in equality, so two states that differ only in extension are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AEAudioState) return false

        if (uri != other.uri) return false
        if (rawStart != other.rawStart) return false
        if (rawEnd != other.rawEnd) return false
        if (sampleRate != other.sampleRate) return false
        if (name != other.name) return false

        return true
    }

    /**
     * name is left out of the hash. That still agrees with equals, because equal objects share
     * every field hashed here.
     */
    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + uri.hashCode()
        result = 31 * result + rawEnd.hashCode()
        result = 31 * result + rawStart.hashCode()
        result = 31 * result + sampleRate
        return result
    }

    override fun toString(): String {
        return "(uri='$uri', rawstart=$rawStart,rawEnd=$rawEnd)"
    }
}
