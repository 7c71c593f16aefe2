/*
 * Adapts an AECommonResource into the catalog's generic ResourceItem type.
 */
package app.ae.audioselect

import app.catalog.ResourceItem
import layout.ae.goods.data.AECommonResource

class CommonResourceItem(item: AECommonResource) : ResourceItem<AECommonResource>(item)
