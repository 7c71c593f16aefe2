/*
 * Graph filter node that also carries a render effect and an optional mask reference; changing the
 * mask swaps which mask node it depends on and flags the effect for update.
 */
package app.render

import app.anim.ScaledTimeEffect
import app.graph.NodeStates
import layout.ae.filters.AEFilterItem

open class FilterNode(name: String, val layerFilter: ScaledTimeEffect, item: AEFilterItem) :
    app.graph.FilterNode(name,item){
    var mask:MaskLayerRef? = null
        set(value) {
            if(field!=value) {
                val oldValue = field
                if (oldValue != null)
                    removeDependency(oldValue)
                field = value
                if(value!=null)
                    addDependency(value)
                setState(NodeStates.EFFECT_BIT)
            }
        }

}
