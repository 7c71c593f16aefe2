/*
 * A base model that adds a title, categories, tags, a description and use counters to an owned
 * resource.
 */
package layout.ae.goods.base

import com.elrirel.data.MyResourceWithOwner
import com.elrirel.data.MyTag

open class TYBaseResourceWithCataAndTag : MyResourceWithOwner() {
    /**
     * 标题
     */
    var title = ""

    /**
     * 分类
     */
    var catagories = arrayListOf<String>()

    /**
     * 标签
     */
    var tags = arrayListOf<MyTag>()

    /**
     * 描述
     */
    var resDescription = ""

    /**
     * 收藏数
     */
    var favoriteCount = 0

    /**
     * 点赞数
     */
    var likeCount = 0

    /**
     * 下载数
     */
    var downloadCount = 0

    /**
     * 使用数
     */
    var useCount = 0

    /**
     * 使用者数
     */
    var useUsers = 0

    /**
     * Replaces the tags rather than adding to them: the current tags are cleared, then each string
     * is wrapped in a MyTag in the given order.
     */
    fun setTags(tags: List<String>) {
        this.tags.clear()
        tags.forEach {
            this.tags.add(MyTag(it))
        }
    }
}
