/*
 * Serializable value describing a mesh by uri, preview uri and title. Equality and hashing cover
 * all three strings, and toString prints them in a short form.
 */
package com.airbnb.lottie.persist

import java.io.Serializable

data class MeshInfo(val uri:String,val previewUri:String,val title:String) : Serializable{

    fun clone():MeshInfo{
        // Builds a new instance with the same strings, so the result is equal to the original.
        return MeshInfo(uri, previewUri, title)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MeshInfo

        if (uri != other.uri) return false
        if (previewUri != other.previewUri) return false
        if (title != other.title) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uri.hashCode()
        result = 31 * result + previewUri.hashCode()
        result = 31 * result + title.hashCode()
        return result
    }

    override fun toString(): String {
        // Prints the title before the preview uri, which differs from the constructor order.
        return "uri='$uri', title='$title',preview:'$previewUri'"
    }
}
