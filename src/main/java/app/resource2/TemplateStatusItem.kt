/*
 * Sets the list item's state from the resource status during construction: "0" review, "1"
 * default, "3" rejected, "4" deleted. Any other value leaves the base class state.
 */
package app.resource2

import app.catalog.ResourceItem
import layout.ae.goods.data.AECommonResource

class TemplateStatusItem(templateItem: AECommonResource) : ResourceItem<AECommonResource>(
    templateItem
) {
    init {
        if (templateItem.status == "0") {
            setReviewState()
        } else if (templateItem.status == "1") {
            setDefaultState()
        } else if (templateItem.status == "3") {
            setRejectState()
        } else if (templateItem.status == "4") {
            setDeletedState()
        }
    }
}
