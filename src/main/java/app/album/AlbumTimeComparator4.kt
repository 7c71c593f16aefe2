/*
 * Sorts media newest first: compare checks o2.time against o1.time, which reverses Date's natural
 * order.
 */
package app.album

import com.elrirel.data.album.IAlbumMedia
import java.util.Comparator

internal class AlbumTimeComparator4 : Comparator<IAlbumMedia> {
    // 所有item按照逆时间排序
    override fun compare(
        o1: IAlbumMedia,
        o2: IAlbumMedia
    ): Int {
        return o2.time.compareTo(o1.time)
    }
}
