package app.publish

import app.catalog.ResourceItem
import layout.ae.goods.template.AETemplateItem

class TemplateStatusItem(templateItem: AETemplateItem)
    : ResourceItem<AETemplateItem>(templateItem) {

    /**
     * The server's review status: "0" waits for review, "1" passed, "3" rejected, "4" deleted; any
     * other value, including "2", leaves the item unchanged.
     */
    init {
        load()
    }

    /** Reads the state again from the template's server status. */
    fun load() {
        val templateItem = item
        if (templateItem.status == "0") {
            this.setReviewState()
        } else if (templateItem.status == "1") {
            this.setDefaultState()
        } else if (templateItem.status == "3") {
            this.setRejectState()
        } else if (templateItem.status == "4") {
            this.setDeletedState()
        }
    }
}
