package app.publish

import app.catalog.ResourceItem
import layout.ae.goods.template.AETemplateItem

class TemplateStatusItem(templateItem: AETemplateItem)
    : ResourceItem<AETemplateItem>(templateItem) {

    /**
     * Only status codes "0", "1", "3" and "4" trigger a handler; any other value, including "2",
     * leaves the item unchanged.
     */
    init {
        if (templateItem.status == "0") {
            this.onStatusZero()
        } else if (templateItem.status == "1") {
            this.onStatusOne()
        } else if (templateItem.status == "3") {
            this.onStatusThree()
        } else if (templateItem.status == "4") {
            this.onStatusFour()
        }
    }
}
