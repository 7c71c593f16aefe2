/*
 * Shows a tabbed picker over a ViewPager that lets the user choose which resources, text layers
 * and transition layers are handed back through onFinishCallback. onCreateView first collects the
 * distinct resource types and groups text layers by their text. bindViews then wires the buttons,
 * and setupTabs builds one tab per present resource type, followed by an optional text tab and
 * transition tab. TabPagerAdapter makes each page on demand. The child fragments report choices
 * back into itemsPerTab, selectedTexts or selectedTransitions, and these are re-applied when a tab
 * is tapped again. The next button gathers all three and finishes, or shows a toast when nothing
 * is chosen.
 */
package app.publish

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import ae.melvinor.ResourceHolder
import app.async.HideListener
import app.async.Supplier2
import app.callback.ActionCallback
import app.callback.ResultCallback2
import fragments.FragmentCallbacks
import app.calvivo.LayerSelectFragment
import app.calvivo.ResourceManageHelper
import app.calvivo.transitionKind
import app.ui.Refreshable
import app.ui.ToastUtils
import app.ui.binding.PublishItemSettingBinding
import app.util2.ListUtils
import callbacks.EditorView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.model.layer.TextLayer
import com.airbnb.lottie.model.layer.TransitionLayer
import com.google.android.material.tabs.TabLayout
import com.elrirel.R
import java.lang.ref.WeakReference

class PublishFragment(val resources:List<ResourceHolder>,
                      val transitonLayers: List<TransitionLayer>,
                      val alltextmodes: List<TextLayer>,
                      val workspace: EditorView,
                      val onFinishCallback: ResultCallback2<List<ResourceHolder>, List<TextLayer>, List<TransitionLayer>>, val onCancel: HideListener) : Fragment(),
        FragmentCallbacks, Refreshable {
    lateinit var viewPager: ViewPager
    lateinit var tabLayout: TabLayout
    /**
     * One list of chosen resources per resource tab, indexed by tab position. It is sized in
     * setupTabs before the text and transition tabs are added, so it covers only the leading
     * resource tabs.
     */
    private var itemsPerTab: Array<ArrayList<ResourceHolder>>? = null
    /**
     * Weak handles to the page fragments, with one slot per tab, filled in getItem. A slot reads
     * null until its page is made, or after its fragment has been collected.
     */
    lateinit var resFragments: Array<WeakReference<Fragment>?>

    private var selectedTexts = ArrayList<TextLayer>()
    private var selectedTransitions = ArrayList<TransitionLayer>()
    /**
     * Distinct resource types found in resources. setupTabs only tests membership, so the order of
     * this list does not decide the tab order.
     */
    private val selectedTypes = ArrayList<Int>()
    /**
     * Text layers grouped by their text, with all layers lacking text sharing one group. It is
     * filled in onCreateView and read with !! by buildTextPairs, so it must be filled before any
     * page is built.
     */
    private val textsByName = HashMap<String, MutableList<TextLayer>>()
    private var tabListener:TabLayout.OnTabSelectedListener = object:TabLayout.OnTabSelectedListener{
        override fun onTabReselected(tab: TabLayout.Tab) {}
        override fun onTabUnselected(tab: TabLayout.Tab) {}
        override fun onTabSelected(tab: TabLayout.Tab) {
            val pos = tab.position
            if(pos >= 0 && pos < tabItems.size){
                // Acts only when the pager is not already on this page. A swipe moves the pager
                // first and then selects the tab through the listener added in setupTabs, so the
                // restore below runs for taps, not swipes.
                if(viewPager.currentItem != pos){
                    viewPager.currentItem = pos
                    // If this is null, nothing is restored here, and getItem applies the saved
                    // state whenever it makes the page.
                    val frg = getCachedFragment(pos)
                    if(frg != null){
                        if(frg is LayerSelectFragment){
                            if(frg.isAeLayerMode()){
                                // The tab position indexes itemsPerTab directly, which holds
                                // because resource tabs come first in tabItems.
                                val selectedRes = itemsPerTab!![pos]
                                frg.selectResources(selectedRes)
                            }
                            else if(frg.isTransitionMode()){
                                frg.selectTransitions(selectedTransitions)
                            }
                        }
                        else if(frg is TagSelectFragment){
                            // buildTextPairs maps each chosen layer to its whole text group, so
                            // every group with at least one chosen layer is passed back as
                            // selected.
                            val buildTextPairs = buildTextPairs(selectedTexts)
                            frg.restoreSelection(buildTextPairs)
                        }
                    }
                }
            }
        }
    }

    /**
     * FragmentStatePagerAdapter may destroy off-screen pages and call getItem again later, so each
     * newly made page is handed the selection saved so far.
     */
    inner class TabPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            return tabItems.size
        }

        override fun getItem(pos: Int): Fragment {
            val frg = createFragment(pos)
            // The handle is replaced each time the pager remakes this page, so getCachedFragment
            // sees the newest fragment.
            resFragments[pos] = WeakReference(frg)
            if(frg is LayerSelectFragment){
                if(frg.isAeLayerMode()){
                    val selectedRes = itemsPerTab!![pos]
                    frg.selectResources(selectedRes)
                }
                else if(frg.isTransitionMode()){
                    frg.selectTransitions(selectedTransitions)
                }
            }
            else if(frg is TagSelectFragment){
                // Text pages list every text group from alltextmodes; no earlier text selection is
                // applied here.
                val buildTextPairs = buildTextPairs(alltextmodes)
                frg.setItems(buildTextPairs)
            }
            return frg
        }

        fun createFragment(pos: Int): Fragment{
            return getTabFragment(pos)
        }
    }
    /**
     * Turns text layers into one (text, group) pair per distinct text, in order of first
     * appearance. The value is the whole group from textsByName, not just the layers passed in.
     * With A and B having text Hi and C having Bye, passing only B gives [(Hi, [A, B])], and
     * passing all three gives [(Hi, [A, B]), (Bye, [C])]. Each layer scans the pairs built so far.
     */
    fun buildTextPairs(mode: List<TextLayer>):List<Pair<String, Any>> {
        val pairs = ArrayList<Pair<String, Any>>()
        for (x in mode) {
            val text = x.kc()?.text ?: ""
            val find = pairs.find { it.first == text }
            if (find == null) {
                // The !! holds for any layer whose text was grouped in onCreateView, as is true
                // for every layer of alltextmodes.
                val arr = textsByName[text]!!
                pairs.add(Pair(text, arr))
            }
        }
        return pairs
    }

    /**
     * Joins the per-tab resource lists in tab order. One non-empty choice among resources, texts
     * or transitions is enough to finish.
     */
    private fun publish() {
        val items = ArrayList<ResourceHolder>()
        for(x in itemsPerTab ?: emptyArray()){
            items.addAll(x)
        }
        if(items.size > 0||selectedTexts.size > 0||selectedTransitions.size > 0){
            // The pop is requested before the result callback runs.
            activity!!.supportFragmentManager.popBackStack()
            onFinishCallback.onResult(items, selectedTexts, selectedTransitions)
        }
        else{
            ToastUtils.showShortToast(context, R.string.publish_mustselectone)
        }
    }

    /**
     * Replaces the saved list for the page currently shown. The position comes from the pager, not
     * from the caller, so the reporting page has to be the current resource tab.
     */
    private fun saveTabItems(items:List<ResourceHolder>){
        val pos = viewPager.currentItem
        val itemsPerTab = this.itemsPerTab!!
        itemsPerTab[pos].clear()
        itemsPerTab[pos].addAll(items)
    }
    lateinit var pageAdapter: TabPagerAdapter
    /**
     * Tab descriptors in display order. Their positions are the indices used by itemsPerTab,
     * resFragments and the pager.
     */
    private val tabItems = ArrayList<TabItem>()

    /**
     * Builds resource tabs in the fixed order 2, 6, 1, 4, 5, then the text tab (-1) and the
     * transition tab (-2). Types outside 1 to 6 get no tab. For example, with resources of types 3
     * and 1 plus some text layers, the tabs are 6, 1 and text, itemsPerTab has two slots, and
     * resFragments has three.
     */
    private fun setupTabs(){

        if(selectedTypes.contains(2)) {
            tabItems.add(TabItem(
                    ResourceManageHelper.getResourceTypeLabel(context!!, 2),
                    2, Supplier2<Fragment> { createFragment2() }))
        }
        // types 6 and 3 share one tab
        if(selectedTypes.contains(6) || selectedTypes.contains(3)) {
            tabItems.add(TabItem(
                    ResourceManageHelper.getResourceTypeLabel(context!!, 6),
                    6, Supplier2<Fragment> { createFragment6() }))
        }
        if(selectedTypes.contains(1)) {
            tabItems.add(TabItem(
                    ResourceManageHelper.getResourceTypeLabel(context!!, 1),
                    1, Supplier2<Fragment> { createFragment1() }))
        }
        if(selectedTypes.contains(4)) {
            tabItems.add(TabItem(
                    ResourceManageHelper.getResourceTypeLabel(context!!, 4),
                    4, Supplier2<Fragment> { createFragment4() }))
        }
        if(selectedTypes.contains(5)) {
            tabItems.add(TabItem(
                    ResourceManageHelper.getResourceTypeLabel(context!!, 5),
                    5, Supplier2<Fragment> { createFragment5() }))
        }
        // Sized here, before the text and transition tabs are appended, so only resource tabs get
        // a slot.
        itemsPerTab = Array<ArrayList<ResourceHolder>>(tabItems.size){ArrayList<ResourceHolder>()}

        if(alltextmodes.size > 0){
            tabItems.add(TabItem(context!!.getString(R.string.publish_text), -1, Supplier2<Fragment> { createTextFragment() }))
        }
        if(transitonLayers.size > 0){
            tabItems.add(TabItem(getString(R.string.search_transition), -2, Supplier2<Fragment> { createTransitionFragment() }))
        }

        resFragments = Array(tabItems.size){ null }
        // -1 is the ARGB int for opaque white, used for unselected tab text. The selected tab text
        // and the indicator are red.
        tabLayout.setTabTextColors(-1, Color.RED)
        tabLayout.setSelectedTabIndicatorColor(Color.RED)
        val fm = childFragmentManager
        pageAdapter = TabPagerAdapter(fm)
        viewPager.setAdapter(pageAdapter)
        // Swiping selects the matching tab. Tapping a tab moves the pager through tabListener.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(tabListener)
        for(item in tabItems) {
            val newTab = tabLayout.newTab()
            newTab.setText(item.name)
            // Tabs are added unselected, so tabListener does not fire while they are built.
            tabLayout.addTab(newTab, false)
        }
    }

    /**
     * Lists only type 5 resources, and whatever the page reports replaces the saved list for the
     * current tab. createFragment4, 6, 2 and 1 follow the same steps for their own types.
     */
    private fun createFragment5(): Fragment {
        val items = filterResourcesByType(5)
        val frg = LayerSelectFragment(workspace.composition, false, true, ActionCallback<List<ResourceHolder>> {
            saveTabItems(it)
        })
        frg.setResources(items)
        return frg
    }

    private fun createFragment4(): Fragment {
        val items = filterResourcesByType(4)
        val frg = LayerSelectFragment(workspace.composition, false, true, ActionCallback<List<ResourceHolder>> {
            saveTabItems(it)
        })
        frg.setResources(items)
        return frg
    }

    private fun createFragment6(): Fragment {
        // filterResourcesByType(6) also returns type 3 resources, matching the shared tab.
        val items = filterResourcesByType(6)
        val frg = LayerSelectFragment(workspace.composition, false, true, ActionCallback<List<ResourceHolder>> {
            saveTabItems(it)
        })
        frg.setResources(items)
        return frg
    }

    private fun createFragment2(): Fragment {
        val items = filterResourcesByType(2)
        val frg = LayerSelectFragment(workspace.composition, false, true, ActionCallback<List<ResourceHolder>> {
            saveTabItems(it)
        })
        frg.setResources(items)
        return frg
    }

    private fun createFragment1(): Fragment {
        val items = filterResourcesByType(1)
        val frg = LayerSelectFragment(workspace.composition, false, true, ActionCallback<List<ResourceHolder>> {
            saveTabItems(it)
        })
        frg.setResources(items)
        return frg
    }

    /**
     * Made with no resources and only the transition layers. Its choices replace
     * selectedTransitions through setSelectedTransitions.
     */
    private fun createTransitionFragment(): Fragment {
        //转换器
        val frg = LayerSelectFragment(workspace.composition, false, true, null, ActionCallback<List<TransitionLayer>> {
            setSelectedTransitions(it)
        }, transitionKind)
        frg.setResourcesAndLayers(ListUtils.emptyList(), transitonLayers)
        return frg
    }
    /**
     * Copies the elements into the field's own list, so later changes to the passed list are not
     * seen here.
     */
    private fun setSelectedTransitions(items:List<TransitionLayer>){
        selectedTransitions.clear()
        selectedTransitions.addAll(items)
    }

    /**
     * The page lists every text group. A pick replaces selectedTexts with all layers of the chosen
     * groups.
     */
    private fun createTextFragment(): Fragment {
        val frg = TagSelectFragment(false, {
            // The cast is unchecked. TagSelectFragment is handed pairs built by buildTextPairs,
            // whose values are MutableList<TextLayer>.
            setSelectedTexts(it as List<Pair<String, MutableList<TextLayer>>>)
        })

        val pairs = buildTextPairs(alltextmodes)
        frg.setItems(pairs)
        return frg
    }
    private fun setSelectedTexts(items:List<Pair<String, List<TextLayer>>>){
        selectedTexts.clear()
        selectedTexts.addAll(flattenTextPairs(items))
    }
    /**
     * Calls the tab's supplier on every call, and each supplier constructs a new fragment.
     */
    fun getTabFragment(pos:Int): Fragment {
        return tabItems[pos].fragmentCreator.get()
    }
    /**
     * Returns null if the page was never made or its fragment has been collected.
     */
    fun getCachedFragment(pos:Int): Fragment? {
        return resFragments[pos]?.get()
    }
    /**
     * Keeps the order of resources. Types 3 and 6 are treated as one, so asking for either returns
     * both. For types [3, 1, 6], a request for 3 returns the first and the third.
     */
    fun filterResourcesByType(type:Int): List<ResourceHolder> {
        if(type == 3 || type == 6){
            val list = ArrayList<ResourceHolder>()
            for(x in resources){
                if(x.resource.getType() == 6 || x.resource.getType() == 3){
                    list.add(x)
                }
            }
            return list
        }
        else {
            val list = ArrayList<ResourceHolder>()
            for (x in resources) {
                if (x.resource.getType() == type) {
                    list.add(x)
                }
            }
            return list
        }
    }
    /**
     * Concatenates the groups in pair order, so choosing a text picks every layer that shares it.
     */
    fun flattenTextPairs(items:List<Pair<String, List<TextLayer>>>):List<TextLayer> {
        // The capacity is only a first guess of one TextLayer per pair. The list grows if a pair
        // holds several.
        val list = ArrayList<TextLayer>(items.size)
        for(x in items){
            list.addAll(x.second)
        }
        return list
    }
    /**
     * Describes one tab: its label, its type (a resource type, -1 for text or -2 for transitions)
     * and the supplier that makes its page.
     */
    class TabItem(val name:String, val type:Int, val fragmentCreator: Supplier2<Fragment>){
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as TabItem

            if (name != other.name) return false
            if (type != other.type) return false
            if (fragmentCreator != other.fragmentCreator) return false

            return true
        }

        /**
         * Combines the same three fields that equals compares, using the usual multiply-by-31
         * scheme.
         */
        override fun hashCode(): Int {
            var result = name.hashCode()
            result = 31 * result + type
            result = 31 * result + fragmentCreator.hashCode()
            return result
        }

        override fun toString(): String {
            return "TabItem(name=$name, type=$type, fragmentCreator=$fragmentCreator)"
        }
    }
    private fun bindViews(vv: PublishItemSettingBinding){
        // Back requests the pop and then notifies onCancel, without publishing anything.
        vv.backView.setOnClickListener {
            activity!!.supportFragmentManager.popBackStack()
            onCancel.onHide()
        }
        vv.nextView.setOnClickListener {
            publish()
        }
        // Both lateinit views must be assigned before setupTabs, which uses them.
        viewPager = vv.viewPager
        tabLayout = vv.tabLayout
        setupTabs()
    }

    /**
     * Refreshing closes through onCancel as Back does, but without popping the back stack.
     */
    override fun refresh() {
        onCancel.onHide()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Must run before bindViews, because setupTabs reads selectedTypes and the pages read
        // textsByName.
        for(x in resources) {
            if(!selectedTypes.contains(x.resource.getType())) {
                selectedTypes.add(x.resource.getType())
            }
        }
        if(alltextmodes.size > 0) {
            for (x in alltextmodes) {
                val find = textsByName[x.kc()?.text ?: ""]
                // An existing group is extended in place; otherwise a new one-element list starts
                // the group. Layers therefore keep their input order within each group.
                val arr = if (find != null) find!!.apply { add(x) } else ArrayList<TextLayer>(1).apply { add(x) }
                textsByName[x.kc()?.text ?: ""] = arr
            }
        }

        val vv = PublishItemSettingBinding.inflate(inflater, container, false)
        bindViews(vv)

        return vv.root
    }

}
