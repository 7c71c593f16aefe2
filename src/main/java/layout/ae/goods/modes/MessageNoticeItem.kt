/*
 * Holds one serializable message notice whose identity is its resId alone: equality and hashing
 * ignore other fields, so notices differing only in read status are equal.
 */
package layout.ae.goods.modes

import java.io.Serializable
import java.util.Date

class MessageNoticeItem(resId: String, title: String, createdTime: Date, content: String = "", read: Boolean = false, toWho: String = "") : Serializable {
    var resId: String
    var title: String
    var createdTime: Date
    var content: String
    // Read status
    var read: Boolean
    // target user
    var toWho: String

    init {
        this.resId = resId
        this.title = title
        this.createdTime = createdTime
        this.content = content
        this.read = read
        this.toWho = toWho
    }

    /**
     * Returns a new notice with the same field values; the Date object is shared, not copied.
     */
    fun clone():MessageNoticeItem {
        return MessageNoticeItem(resId, title, createdTime, content, read, toWho)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact class, so a subclass instance never equals a MessageNoticeItem.
        if (MessageNoticeItem::class.java != other?.javaClass) return false
        if (resId != (other as MessageNoticeItem).resId) return false
        return true
    }

    override fun hashCode(): Int {
        return resId.hashCode()
    }

    override fun toString(): String {
        return "MessageNoticeItem(title='$title', content='$content', read=$read)"
    }
}
