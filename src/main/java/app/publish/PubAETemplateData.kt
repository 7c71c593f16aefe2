package app.publish

import app.catalog.ResourceItem
import layout.ae.goods.template.AETemplateItem

/**
 * A template published to the store, as the store lists show it.
 */
class PubAETemplateData(val template: AETemplateItem) : ResourceItem<AETemplateItem>(template) {
    val templateId: String
        get() = template.resId
}
