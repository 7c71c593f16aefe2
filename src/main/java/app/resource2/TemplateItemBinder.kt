/*
 * Plugs template resources into SearchFragment: it converts each search result into a
 * TemplateItemButton that binds its own views.
 */
package app.resource2

import androidx.fragment.app.FragmentActivity
import app.dialog3.SearchLauncher
import app.publish.TemplateStatusItem
import app.recycler2.CommonViewHolder
import com.elrirel.R
import layout.ae.goods.base.UserBaseResource
import layout.ae.goods.template.AETemplateItem

class TemplateItemBinder(val activity: FragmentActivity, val fragmentContainerId: Int) : SearchFragment.ItemHandler<TemplateItemButton>() {

    override val spanCount: Int
        get() = R.layout.ae_template_item

    override val resType: String
        get() = SearchLauncher.templateType


    /**
     * The cast fails with ClassCastException for any resource that is not an AETemplateItem. The
     * status item's load is started after the button wraps it.
     */
    override fun toItem(item: UserBaseResource): TemplateItemButton {
        val item = TemplateStatusItem(item as AETemplateItem)
        var btn = TemplateItemButton(activity, fragmentContainerId, item)
        item.load()
        return btn!!
    }

    override fun bindItem(holder: CommonViewHolder, item: TemplateItemButton, pos: Int) {
        item.bindHolder(holder)
    }


}
