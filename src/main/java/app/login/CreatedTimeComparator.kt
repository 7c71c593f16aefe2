/*
 * Sorts notices newest first: o2's time is compared before o1's, so a notice at time 200 comes
 * before one at 100.
 */
package app.login

import layout.ae.goods.modes.MessageNoticeItem

class CreatedTimeComparator : Comparator<MessageNoticeItem> {
    override fun compare(o1: MessageNoticeItem, o2: MessageNoticeItem): Int {
        return compareValues(o2.createdTime.time, o1.createdTime.time)
    }
}
