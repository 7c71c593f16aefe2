/*
 * Lets the user choose a duration of 15 s or 60 s, one of eight aspect ratios and an output size,
 * and writes each choice into one shared templateParameter. From there it either starts a new work
 * or picks an existing one, and opens the editor with those settings. onCreateView sets the
 * defaults (15 s and 1:1) and wires the listeners. A ratio click goes through selectRatio to
 * applyRatio, which refills the sizes list in place; that list is the same one SizeAdapter draws.
 * A size click calls applySize. createWork and onWorkItemPicked pop a fragment off the back stack
 * and pass templateParameter to EditorActivity inside AEStartupData.
 */
package app.publish

import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fragments.FragmentCallbacks
import app.config.MakerHub
import app.callback.ActionCallback
import app.editor.popFragmentIfNeeded
import app.fragment.addFragment
import app.recycler2.CommonViewHolder
import app.select.SpacingDecoration
import app.ui.ToastUtils
import app.ui.binding.TemplateSettingBinding
import app.ui.language.LanguageUtils
import app.util2.AppLogger
import app.util2.AppUtils
import com.elrirel.R
import com.elrirel.mode.CacheManager
import com.elrirel.mode.EmojiDataLayer
import com.zhy.adapter.recyclerview.CommonAdapter
import java.util.GregorianCalendar
import layout.ae.goods.template.AETemplateParameter
import layout.ae.ui.AEStartupData
import layout.ae.ui.EditorActivity
import layout.aftereffects.ui.works.AllWorksSettings
import layout.aftereffects.ui.works.WorkItem2

class TemplateSizeFragment():Fragment(),FragmentCallbacks {

    // The container and name are kept in the arguments, so a page the system makes again still
    // has them.
    constructor(containerId:Int, name:String):this() {
        // The getters below read these keys back, so the two-argument constructor is the one that
        // supplies a usable container and name.
        arguments = Bundle().apply { putInt("containerId", containerId); putString("name", name) }
    }

    /**
     * requireArguments throws IllegalStateException if the page was made with the empty
     * constructor and never given arguments.
     */
    private val containerId:Int get() = requireArguments().getInt("containerId")
    /**
     * The !! throws if the "name" key is absent.
     */
    private val name:String get() = requireArguments().getString("name")!!

    /**
     * This single instance collects every choice and is handed to the editor by reference, so it
     * carries the state at the moment of the click.
     */
    val templateParameter: AETemplateParameter = AETemplateParameter()
    lateinit var ff: TemplateSettingBinding
    /**
     * SizeAdapter is built over this very list, so applyRatio must clear and refill it rather than
     * replace it, and then call notifyDataSetChanged.
     */
    val sizes = ArrayList<Pair<Int, Int>>()
    /**
     * Keys have the form "W_H", such as "16_9" or "2_3". applyRatio fills the map on its first
     * call.
     */
    private val sizesByRatio = HashMap<String, List<Pair<Int, Int>>>()//width,height
    /**
     * Holds the ratio view that is highlighted now, so selectRatio can clear its highlight when
     * another ratio is chosen.
     */
    lateinit var selectedRatio: LinearLayout
    lateinit var dimensionAdapter: SizeAdapter
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        ff = TemplateSettingBinding.inflate(inflater, container, false)

        ff.backButton.setOnClickListener {
            openGuide()
        }
        // INVISIBLE hides this text outside a Chinese context but keeps its space, so the layout
        // does not shift.
        if(!LanguageUtils.isChineseContext(context)){
            ff.textView66.visibility= View.INVISIBLE
        }
        ff.nextText.visibility=View.GONE
        // The 15 s choice starts highlighted and the 60 s choice starts cleared.
        ff.duration15Layout.isSelected = true
        ff.duration15Layout.setOnClickListener {
            onDuration15Click(ff,it)
        }
        ff.duration60Layout.isSelected = false
        ff.duration60Layout.setOnClickListener {
            onDuration60Click(ff,it)
        }
        selectedRatio = ff.ratio11
        // Html.fromHtml renders the appended markup, so the duration shows as small red text after
        // the reminder string.
        val string=getString(R.string.aetemplate_partial_cutoff_reminder)+"<font color='#FF0000'><small>15s</small></font>"
        ff.importReminderText.setText(Html.fromHtml(string))

        // This must run before setupDimensionList further down, so the list already holds the 1:1
        // sizes when the adapter is built, and width and height start at 1080x1080.
        applyRatio(1, 1)
        ff.ratio11.isSelected = true
        ff.ratio11.setOnClickListener {
            onRatio1x1Click(it)
        }
        ff.ratio169Layout.setOnClickListener {
            onRatio16x9Click(it)
        }
        ff.ratio916Layout.setOnClickListener {
            onRatio9x16Click(it)
        }
        ff.ratio45Layout.setOnClickListener {
            onRatio4x5Click(it)
        }
        ff.ratio32Layout.setOnClickListener {
            onRatio3x2Click(it)
        }
        ff.ratio23Layout.setOnClickListener {
            onRatio2x3Click(it)
        }
        ff.ratio34Layout.setOnClickListener {
            onRatio3x4Click(it)
        }
        ff.ratio43Layout.setOnClickListener {
             onRatio4x3Click(it)
        }
        ff.createNewLayout.setOnClickListener {
            onCreateWorkClick(ff,it)
        }
        ff.importExistsLayout.setOnClickListener {
            onPickWorkClick(ff,it)
        }

        ff.defaultDimensions.also {
            setupDimensionList(it)
        }
        ff.ruleText.setOnClickListener{
            onRuleClick(it)
        }
        return ff.root
    }

    private fun onRuleClick(view:View){
        openTemplateRules()
    }
    /**
     * The duration is in milliseconds, so 15000 means 15 s. This method and onDuration60Click each
     * set their own layout and clear the other.
     */
    private fun onDuration15Click(binding: TemplateSettingBinding, view:View) {
        templateParameter.duration = 15000
        view.isSelected = true
        binding.duration60Layout.isSelected=false
        val string=getString(R.string.aetemplate_partial_cutoff_reminder)+" : <font color='#FF0000'><small>15s</small></font>"
        binding.importReminderText.setText(Html.fromHtml(string))
    }
    private fun onDuration60Click(binding: TemplateSettingBinding, view:View) {
        templateParameter.duration = 60000
        view.isSelected = true
        binding.duration15Layout.isSelected=false
        val string=getString(R.string.aetemplate_partial_cutoff_reminder)+"<font color='#FF0000'><small>60s</small></font>"
        binding.importReminderText.setText(Html.fromHtml(string))
    }
    /**
     * Each ratio listener casts its view to LinearLayout; a view of another type would throw
     * ClassCastException.
     */
    private fun onRatio1x1Click(view:View) {
        selectRatio(view as LinearLayout, 1, 1)
    }
    private fun onRatio4x3Click(view:View) {
        selectRatio(view as LinearLayout, 4, 3)
    }
    private fun onRatio16x9Click(view:View) {
        selectRatio(view as LinearLayout, 16, 9)
    }
    private fun onRatio9x16Click(view:View) {
        selectRatio(view as LinearLayout, 9, 16)
    }
    private fun onRatio4x5Click(view:View) {
        selectRatio(view as LinearLayout, 4, 5)
    }
    private fun onRatio3x2Click(view:View) {
        selectRatio(view as LinearLayout, 3, 2)
    }
    private fun onRatio2x3Click(view:View) {
        selectRatio(view as LinearLayout, 2, 3)
    }
    private fun onRatio3x4Click(view:View) {
        selectRatio(view as LinearLayout, 3, 4)
    }

    /**
     * createWork runs first and has already popped the back stack and started the editor by the
     * time these highlight flags are set.
     */
    private fun onCreateWorkClick(binding:TemplateSettingBinding,view:View){
        createWork()
        view.isSelected = true
        binding.importExistsLayout.isSelected=false
    }

    /**
     * pickWork has already replaced this screen with the works list when the highlight flags
     * change.
     */
    private fun onPickWorkClick(binding:TemplateSettingBinding,view:View){
        pickWork()
        view.isSelected = true
        binding.createNewLayout.isSelected=false
    }
    /** The back button's action: leaves this screen. */
    private fun openGuide() {
        // popFragmentIfNeeded receives activity, which may be null if the fragment is detached.
        popFragmentIfNeeded(activity)
    }

    /**
     * Each ratio getter builds a fresh list on every read. applyRatio reads them only while the
     * map is empty, so each is built once per fragment.
     */
    private val sizes1x1: List<Pair<Int, Int>>
        get() {
            val sizes = ArrayList<Pair<Int, Int>>()
            sizes.add(Pair(1080, 1080))
            sizes.add(Pair(1136, 1136))
            sizes.add(Pair(960, 960))
            sizes.add(Pair(720, 720))
            sizes.add(Pair(640, 640))
            return sizes
        }

    /**
     * This list also yields 9:16 through flipPairs, so (1920,1080) also appears as (1080,1920).
     */
    private val sizes16x9: List<Pair<Int, Int>>
        get() {
            val sizes = ArrayList<Pair<Int, Int>>()
            sizes.add(Pair(1920, 1080))
            sizes.add(Pair(1440, 810))
            sizes.add(Pair(1280, 720))
            sizes.add(Pair(1136, 640))
            sizes.add(Pair(960, 540))
            sizes.add(Pair(640, 360))
            return sizes
        }

    private val sizes3x4: List<Pair<Int, Int>>
        get() {
            val sizes = ArrayList<Pair<Int, Int>>()
            sizes.add(Pair(1080, 1440))
            sizes.add(Pair(960, 1280))
            sizes.add(Pair(720, 960))
            sizes.add(Pair(480, 640))
            sizes.add(Pair(360, 480))
            return sizes
        }

    private val sizes3x2: List<Pair<Int, Int>>
        get() {
            val sizes = ArrayList<Pair<Int, Int>>()
            sizes.add(Pair(1620, 1080))
            sizes.add(Pair(1440, 960))
            sizes.add(Pair(1080, 720))
            sizes.add(Pair(720, 480))
            sizes.add(Pair(540, 360))
            return sizes
        }

    private val sizes4x5: List<Pair<Int, Int>>
        get() {
            val sizes = ArrayList<Pair<Int, Int>>()
            sizes.add(Pair(1080, 1350))
            sizes.add(Pair(800, 1000))
            sizes.add(Pair(600, 750))
            return sizes
        }

    /**
     * A click on the ratio already chosen does nothing, so the current size survives. Going from
     * 1:1 to 16:9 swaps the highlight and loads six sizes. It resets width and height to 1920x1080
     * and scrolls the list back to its start.
     */
    private fun selectRatio(selected: LinearLayout, ratioW: Int, ratioH: Int) {
        if (selectedRatio != selected) {
            selectedRatio.isSelected = false
            selected.isSelected = true
            selectedRatio = selected
            applyRatio(ratioW, ratioH)
            dimensionAdapter.notifyDataSetChanged()
            ff.defaultDimensions.smoothScrollToPosition(0)
        }
    }



    /**
     * This looks up the "W_H" key and replaces the contents of sizes, then makes the first entry
     * the current size. For 4,3 the key "4_3" gives the flipped 3:4 list, whose first entry is
     * 1440x1080. An unknown key leaves sizes empty and width and height unchanged.
     */
    private fun applyRatio(ratioW: Int, ratioH: Int) {
        if (sizesByRatio.isEmpty()) {
            sizesByRatio["1_1"] = sizes1x1
            sizesByRatio["16_9"] = sizes16x9
            sizesByRatio["9_16"] = flipPairs(sizes16x9)
            sizesByRatio["3_4"] = sizes3x4
            sizesByRatio["4_3"] = flipPairs(sizes3x4)
            sizesByRatio["3_2"] = sizes3x2
            sizesByRatio["2_3"] = flipPairs(sizes3x2)
            sizesByRatio["4_5"] = sizes4x5
        }
        val ratioKey =  ratioW.toString()+"_"+ratioH.toString()
        val newSizes = sizesByRatio[ratioKey]
        sizes.clear()
        if (newSizes != null) {
            sizes.addAll(newSizes)
            // Indexing at 0 is safe because every list placed in the map has at least three
            // entries.
            val s = sizes[0]
            templateParameter.width = s.first
            templateParameter.height = s.second
        }
    }

    /**
     * Swaps width and height in each pair and keeps the order, so the largest size stays first.
     */
    private fun flipPairs(normal: List<Pair<Int, Int>>): List<Pair<Int, Int>> {
        val flipped = ArrayList<Pair<Int, Int>>()
        for (pair in normal) {
            flipped.add(Pair(pair.second, pair.first))
        }
        return flipped
    }

    /**
     * This changes only templateParameter; SizeAdapter.onSizeClicked updates the highlight.
     */
    private fun applySize(width: Int, height: Int) {
        templateParameter.width = width
        templateParameter.height = height
    }

    /**
     * Binds each width and height pair from the shared sizes list to one item of
     * ae_template_dimension_item.
     */
    inner class SizeAdapter : CommonAdapter<Pair<Int, Int>>(
        context,
        R.layout.ae_template_dimension_item,
        sizes
    ) {
        /**
         * Holds the item container that is highlighted now. convert sets it for the row that
         * matches templateParameter, and onSizeClicked changes it.
         */
        private var selectedView: View? = null

        override fun convert(holder: CommonViewHolder?, t: Pair<Int, Int>?, position: Int) {
            // The label reads width then height, such as "1280x720".
            holder!!.setText2(R.id.text, t!!.first.toString() + "x" + t.second.toString())
            val container = holder.getView<View>(R.id.textcontainer)
            container.setOnClickListener {
               onSizeClicked(t,it)
            }
            // The highlight comes from templateParameter and not from click history. After a ratio
            // change, the first row (which applyRatio just made current) is the one drawn as
            // selected.
            if (templateParameter.width == t.first && templateParameter.height == t.second) {
                container.isSelected = true
                selectedView = container
            } else {
                container.isSelected = false
            }
        }

        /**
         * applySize runs even when the tapped view is already highlighted. Only the highlight swap
         * is skipped in that case.
         */
        fun onSizeClicked(t:Pair <Int, Int>,view:View){
            applySize(t.first, t.second)
            if (selectedView != view) {
                view.isSelected = true
                if (selectedView != null) {
                    selectedView!!.isSelected = false
                }
                selectedView = view
            }

        }
    }

    /**
     * This sets up a horizontal list with no item animator, so highlight changes are not animated.
     * The 16 dp gap is turned into pixels by density: 16 × 3.0 gives 48 px.
     */
    private fun setupDimensionList(rv: RecyclerView) {
        dimensionAdapter = SizeAdapter()
        rv.adapter = dimensionAdapter
        rv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        rv.itemAnimator = null
        rv.addItemDecoration(SpacingDecoration((16 * AppUtils.getDensity()).toInt(), 0))
    }

    // Items without an owner may always be opened
    private fun isOwnerCurrentUser(item: WorkItem2): Boolean {
        // If there is an owner, this returns true only when a user is logged in and their userId
        // equals the owner's. TextUtils.equals also treats two null ids as equal.
        val owner = item.owner
        if (owner == null) return true
        val info = EmojiDataLayer.getInstance().userInfo
        return info != null && TextUtils.equals(
            info.userId,
            owner.userId
        )
    }

    private fun pickWork() {
        // The works screen has no create or import controls, and a pick returns one work.
        val options = AllWorksSettings.Options()
        options.showFilter = false
        options.showTitle = true
        // The !! throws if the fragment is detached. The callback keeps this activity so that a
        // later pick can still use it after this fragment is gone.
        val activity = activity!!
        options.callback = ActionCallback { onWorkItemPicked(activity, it!!) }
        // This fragment is popped first, so the works list opens in the same container in its
        // place.
        activity.supportFragmentManager.popBackStackImmediate()
        AllWorksSettings.show(activity, containerId, options)
    }

    /**
     * An owned or ownerless item opens as a project: the workspace is set to that item and the top
     * fragment is popped, then the editor starts. Any other item is logged and a toast names its
     * owner.
     */
    private fun onWorkItemPicked(activity:FragmentActivity,item:WorkItem2){
        if (isOwnerCurrentUser(item)) {
            val data = AEStartupData()
            data.templateParameter = templateParameter
            data.mode = AEStartupData.OPEN_PROJECT
            data.workItem = item
            CacheManager.setWorkspace(item.workId, item.work_dir)
            val fm = activity.supportFragmentManager
            fm.popBackStackImmediate()
            EditorActivity.startEditor(MakerHub.getCurrentActivity(), MakerHub.currentState, data)
        } else {
            // This text goes to the log only; the user sees the toast built below.
            val userId =
                "owner :" + item.owner + ",curid:" + EmojiDataLayer.getInstance().userInfo + ",not equal,so cannot import"
            AppLogger.error("importproj", userId)
            ToastUtils.showShortToast(activity,activity
                .getString(R.string.ownerisnotequal) + item.owner.nickName)
        }
    }
    private fun openTemplateRules() {
        // Opens a bundled HTML page with the rules, titled with the template_rule string, in this
        // screen's container.
        addFragment(containerId,activity!!,getString(R.string.template_rule),"file:///android_asset/helpers/PublishRules.html")
    }
    /**
     * Builds a new work with a fresh workspace id, its directory, the current time as creation
     * time, a default title and saveFormat 2. It then pops this screen and starts the editor in
     * IMPORT_TEMPLATE mode with the chosen size and duration.
     */
    private fun createWork() {
        val data = AEStartupData()
        data.mode = AEStartupData.IMPORT_TEMPLATE
        data.templateParameter = templateParameter
        val workId = CacheManager.refreshWorkspace()
        val wi = WorkItem2()
        wi.workId = workId
        wi.work_dir = CacheManager.getWorkspacePath(context)
        wi.createdTime = GregorianCalendar()
        // The !! throws if the fragment has no context at this point.
        val name = DefaultTitleHelper.createDefaultTitle(context!!)
        wi.title = name
        wi.saveFormat= 2
        data.workItem = wi
        activity!!.supportFragmentManager.popBackStackImmediate()
        EditorActivity.startEditor(MakerHub.getCurrentActivity(), MakerHub.currentState, data)
    }


}
