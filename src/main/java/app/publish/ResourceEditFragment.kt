/*
 * Edits the price, title, description, tags, category and editable flag of a resource before it is
 * published. Every amount on the item is kept as an integer in hundredths and shown in text fields
 * as value/100 with two decimals. onCreateView inflates the binding and calls init, which picks a
 * charge mode from the item's prices, attaches text watchers that write edits back into the item,
 * and loads categories and tags. Price changes go through recalcVipPrice or setPriceAndUpdate into
 * updateVipPrice and clampCommission, so the VIP price and commission are re-derived from the list
 * price and mode. publish validates the item, settles the derived prices, pops the back stack and
 * calls onFinish.
 */
package app.publish

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.async.HideListener
import app.fragment.addFragmentWithResTitle
import app.fragment.helperAssetUrl
import app.goods.GoodsManageLocator
import app.login.ActionDispatcher
import app.recycler2.CommonViewHolder
import app.select.SpacingDecoration
import app.ui.Refreshable
import app.ui.ToastUtils
import app.ui.binding.TemplatePublishInfoBinding
import app.util2.AppLogger
import app.util2.AppUtils
import app.util2.ListUtils
import analytics.AppSetting
import app.callback.ActionCallback
import com.elrirel.R
import com.elrirel.data.CatagoryItem
import com.elrirel.data.MyTag
import com.zhy.adapter.recyclerview.CommonAdapter
import fragments.FragmentCallbacks
import layout.ae.goods.base.UserBaseResource
import layout.ae.goods.data.AECommonResource
import layout.ae.goods.modes.HotTerm
import layout.ae.goods.template.AETemplateItem
import layout.ae.goods.template.bindVersionHistory

/**
 * 资源编辑
 */
class ResourceEditFragment<T : UserBaseResource>(
    private val fragmentContainerId: Int,
    val item: T,
    private val vipDiscountRate: Float,
    private val minPrice: Int,
    private val canFree: Boolean,
    private val canVipFree: Boolean,
    private val onCancel: HideListener,
    private val onFinish: HideListener,
    private val loadCatas: ActionDispatcher<List<CatagoryItem>>,
    private val showShare: Boolean = true,
    private val showEditMode: Boolean = false
) : Fragment(), FragmentCallbacks, Refreshable {

    /**
     * Reports a cancel through onCancel without touching the back stack.
     */
    override fun refresh() {
        onCancel.onHide()
    }

    /**
     * Returns the price cap for the item's type, in the same hundredths unit as item.price. A
     * common resource with the default setting of 200 can be priced at most 2.00, and types other
     * than the two listed are unbounded.
     */
    private fun getMaxPrice(): Int {
        return when (item) {
            is AECommonResource -> {
                AppSetting.getInstance().getIntSettingOrDefault("kMaxCommonResPrice", 200)
            }

            is AETemplateItem -> {
                AppSetting.getInstance().getIntSettingOrDefault("kMaxTemplatePrice", 10000)

            }

            else -> {
                Int.MAX_VALUE
            }
        }
    }

    /**
     * Needs binding to be assigned already. initOptions runs first so the charge mode and
     * item.price are settled before the price field is filled below.
     */
    private fun init() {
        initOptions()
        initShareSwitch()
        // The compatibility card appears only for templates with a positive version. The dialog
        // handed back by bindVersionHistory is kept so onDestroyView can dismiss it.
        if(item is AETemplateItem) {
            if(item.templateVersion > 0) {
                binding.templateCompatibilityCard.visibility = View.VISIBLE
                val container = binding.templateCompatibilityVersion.root
                bindVersionHistory(container, item.templateVersion){
                    currentDialog = it
                }
            }
        }
        // Back reports a cancel first and then leaves the screen.
        binding.backButton.setOnClickListener {
            onCancel.onHide()
            activity!!.supportFragmentManager.popBackStack()
        }
        binding.next2.setOnClickListener {
            publish()
        }
        // This local shadows the defaultPrice field and holds the price chosen by initOptions,
        // e.g. 1250 is shown as "12.50".
        val defaultPrice = item.price / 100.0f
        binding.editText3.setText(String.format("%.2f", defaultPrice))
        binding.editText3.addTextChangedListener(priceTextInput)
        // The title starts empty, so publish rejects the item until a title is typed or copied in
        // by onCreateView.
        item.title = ""
        binding.editText2.addTextChangedListener(titleTextInput)
        // Gaining or losing focus rewrites the VIP field from the computed price. The field has no
        // text watcher, so typed VIP prices are not read back into the item.
        binding.editText5.setOnFocusChangeListener { v, hasFocus ->
            updateVipPrice()

        }
        // Clamps once before the commission watcher is attached, so the starting text reflects the
        // clamped value.
        clampCommission()
        binding.editText7.addTextChangedListener(commissionTextInput)
        // The watcher only caps the commission at the list price; leaving the field also applies
        // the 70% of VIP price cap.
        binding.editText7.setOnFocusChangeListener { v, hasFocus -> clampCommission() }
        initCatagoryList()
        val showTags = ArrayList<String>(item.tags.size)
        for (tag in item.tags) {
            showTags.add(tag.tag)
        }
        showTagViews(showTags)
        // When sharing is hidden, the commission label and field disappear, but the commission is
        // still derived and clamped.
        if (showShare) {
            updateCommissionText()
        } else {
            binding.textView93.visibility = View.GONE
            binding.editText7.visibility = View.GONE
        }
        binding.commissionHelp.setOnClickListener {
            showEarningIntro()
        }
        binding.editText6.setText(item.resDescription)
        // On Google Play the price is hidden and forced to 0, and publish skips the minimum price
        // check.
        if (AppSetting.isGooglePlay()) {
            binding.priceContainer.visibility = View.GONE
            item.price = 0
        }
        // Recomputes the VIP price and commission from the final item.price after all of the steps
        // above.
        recalcVipPrice()
    }

    /**
     * The three charge mode buttons act as a single choice: each handler clears the other two
     * selections before updating the price.
     */
    private fun initOptions() {
        if (!canFree) {
            binding.free.visibility = View.GONE
        }
        if (!canVipFree) {
            binding.vipFree.visibility = View.GONE
        }
        binding.noFree.setOnClickListener {
            // Clicking the mode that is already active does nothing, so it does not reset a price
            // the user has typed.
            if (binding.noFree.isSelected) {
                return@setOnClickListener
            }
            binding.noFree.isSelected = true
            binding.free.isSelected = false
            binding.vipFree.isSelected = false
            binding.chargemodeContainer.visibility = View.VISIBLE
            binding.imageView28.visibility = View.VISIBLE
            // Paid mode restores the defaultPrice field: the item's original price, or 200 when
            // the item had none.
            setPriceAndUpdate(defaultPrice)
        }
        binding.free.setOnClickListener {
            if (binding.free.isSelected) {
                return@setOnClickListener
            }
            binding.chargemodeContainer.visibility = View.GONE
            binding.imageView28.visibility = View.GONE
            binding.noFree.isSelected = false
            binding.free.isSelected = true
            binding.vipFree.isSelected = false
            // Free mode sets the price to 0, which also makes the commission and VIP price 0.
            setPriceAndUpdate(0)
        }
        binding.vipFree.setOnClickListener {
            if (binding.vipFree.isSelected) {
                return@setOnClickListener
            }
            binding.noFree.isSelected = false
            binding.free.isSelected = false
            binding.vipFree.isSelected = true
            binding.chargemodeContainer.visibility = View.VISIBLE
            binding.imageView28.visibility = View.VISIBLE
            // VIP-free keeps a list price, but updateVipPrice zeroes vipPrice, so
            // clampCommission's cap of 0.7 × 0 brings the commission down to 0.
            setPriceAndUpdate(defaultPrice)
        }

        // Picks the starting mode from the stored prices. For example, price 500 with vipPrice 400
        // selects paid, price 0 selects free, and price 500 with vipPrice 0 selects VIP-free.
        // Nothing is selected yet, so the handler always applies.
        if (item.price > 0 && item.vipPrice > 0) {
            binding.noFree.callOnClick()
        } else if (item.price <= 0) {
            binding.free.callOnClick()
        } else {
            binding.vipFree.callOnClick()
        }
    }

    private fun initShareSwitch() {
        if (showEditMode) {
            if (item is AETemplateItem) {
                // A checked box means the project is editable, so the stored flag is its inverse.
                binding.checkBox.isChecked = !(item as AETemplateItem).nonEditableProj
            }
            binding.checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                if (item is AETemplateItem) {
                    val aeTemplateItem: AETemplateItem = item as AETemplateItem
                    aeTemplateItem.nonEditableProj = !isChecked
                }
            }
        } else {
            binding.checkBox.visibility = View.GONE
        }
    }

    /**
     * Gathers the current non-empty tags so the picker opens with them preselected.
     */
    private fun openTagPicker() {
        val previousTags = ArrayList<String>(item.tags.size)
        if (item.tags.size > 0) {
            for (t in item.tags) {
                if (!TextUtils.isEmpty(t.tag)) {
                    previousTags.add(t.tag)
                }
            }
        }
        showPublishTags(
            fragmentContainerId,
            activity!!,
            object : PublishTagsFragment.TagFetcher {
                override fun fetch(
                    from: Int,
                    count: Int,
                    onFinish: ActionCallback<List<String>>
                ) {
                    // Pages through hot terms using the picker's from and count, and hands back
                    // only their term strings.
                    GoodsManageLocator.getGoodsManage().loadHotTerms(false, from, count,
                        object : ActionCallback<List<HotTerm>> {
                            override fun doAction(value: List<HotTerm>?) {
                                val outterms =
                                    ArrayList<String>(value!!.size)
                                for (t in value) {
                                    outterms.add(t.term)
                                }
                                onFinish.doAction(outterms)
                            }
                        }, ActionCallback { value ->
                            context?.let {
                                // The error toast is shown only while a context exists and the
                                // fragment is not detached.
                                if (isDetached) return@ActionCallback
                                ToastUtils.showShortToast(
                                    it,
                                    value.toString()
                                )
                            }
                        })
                }
            },
            previousTags,
            object : ActionCallback<List<String>> {
                // The picker's result replaces the item's tags completely and then redraws the tag
                // views.
                override fun doAction(value: List<String>) {
                    item.tags.clear()
                    for (tag in value) {
                        item.tags.add(MyTag(tag))
                    }
                    showTagViews(value)
                }
            })
    }

    /**
     * Removes every tag equal to the value, so duplicate tags are removed together with the view.
     */
    private fun removeTag(tagValue: String, view: View) {
        binding.tagContainerLinear.removeView(view)
        ListUtils.removeWhere(
            item.tags
        ) { t -> t.tag == tagValue }
    }

    /**
     * Set by the version history binding and dismissed in onDestroyView.
     */
    private var currentDialog: Dialog? = null
    var selectedCatagory: CatagoryItem? = null
    private lateinit var cataListAdapter: RecyclerView.Adapter<*>
    var description = ""
    /**
     * Fixed at construction: the item's original positive price, or 200 as the fallback used when
     * paid mode is chosen.
     */
    private val defaultPrice = if (item.price > 0) item.price else 200

    /**
     * Copies the title field into item.title on each edit.
     */
    private val titleTextInput = object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            val t = editable.toString()
            if (item.title != t) {
                item.title = t
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    /**
     * Example: price 1000 at a rate of 0.8 gives vipPrice 800, so the commission cap becomes 560.
     * updateVipPrice then zeroes the VIP price in the free modes.
     */
    private fun recalcVipPrice() {
        item.vipPrice = (item.price * vipDiscountRate).toInt()
        updateVipPrice()
        clampCommission()
    }

    /**
     * The commission is reset to 10% of the price, e.g. 1000 gives 100. The price watcher is
     * detached while the text is rewritten, so setText does not parse the field back and rerun
     * recalcVipPrice.
     */
    private fun setPriceAndUpdate(price: Int) {
        item.price = price
        item.promoteCommission = (item.price * 0.1).toInt()
        val defaultPrice =
            String.format("%.2f", item.price / 100.0f)
        binding.editText3.removeTextChangedListener(priceTextInput)
        binding.editText3.setText(defaultPrice)
        binding.editText3.addTextChangedListener(priceTextInput)
        updateVipPrice()
        clampCommission()
    }

    /**
     * Rewrites the field only when its parsed value differs from the stored commission, which
     * avoids moving the cursor needlessly. The watcher is detached so the rewrite is not stored
     * again.
     */
    private fun updateCommissionText() {
        val currCommi =
            AppUtils.parseFloatOrDefault(binding.editText7.text.toString(), 0.0f)
        if (currCommi != item.promoteCommission / 100.0f) {
            binding.editText7.removeTextChangedListener(commissionTextInput)
            val text = String.format(
                "%.2f",
                item.promoteCommission / 100.0f
            )
            binding.editText7.setText(text)
            binding.editText7.setSelection(text.length)
            binding.editText7.addTextChangedListener(commissionTextInput)
        }
    }

    /**
     * VIP-free shows 0.00. When vipPrice is not positive, the displayed value falls back to price
     * × rate, e.g. price 500 at 0.8 shows "4.00".
     */
    private fun updateVipPriceText() {
        val vipPrice =
            if (binding.vipFree.isSelected) {
                0.0f
            } else {
                ((if (item.vipPrice <= 0) item.price * vipDiscountRate else item.vipPrice
                    .toFloat()) / 100.0f)
            }
        val text = String.format("%.2f", vipPrice)
        binding.editText5.setText(text)
        binding.editText5.setSelection(text.length)
    }

    /**
     * Parses the typed price with a default of 0.0 and truncates it to hundredths, so "12.5"
     * becomes 1250. The VIP price and commission are then re-derived.
     */
    private val priceTextInput = object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            val t = editable.toString()
            val pt = AppUtils.parseFloatOrDefault(t, 0.0f)
            val price = (pt * 100).toInt()
            item.price = price
            recalcVipPrice()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    /**
     * Read once at construction, because the item's type does not change.
     */
    private val maxPrice = getMaxPrice()

    /**
     * Stores the typed commission in hundredths and caps it at the list price. The 70% of VIP
     * price cap is applied only on focus change and in publish.
     */
    private val commissionTextInput = object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            val t = editable.toString()
            val pt = AppUtils.parseFloatOrDefault(t, 0.0f)
            val price = (pt * 100f).toInt()
            item.promoteCommission = price
            if (item.promoteCommission > item.price) {
                item.promoteCommission = item.price
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    /**
     * Backs the category grid and is filled when loadCatas delivers its result.
     */
    val catagories = ArrayList<CatagoryItem>()

    private inner class CatagoryAdapter :
        CommonAdapter<CatagoryItem?>(context, R.layout.text_red_gray_selectable, catagories) {
        override fun convert(holder: CommonViewHolder?, t: CatagoryItem?, position: Int) {
            if (holder == null || t == null) return
            holder.setText2(R.id.textView, t.showName)
            // Rows are highlighted by equality with selectedCatagory.
            if (selectedCatagory != null && selectedCatagory == t) {
                holder.getView<ViewGroup>(R.id.container)?.isSelected = true
            } else {
                holder.getView<ViewGroup>(R.id.container)?.isSelected = false
            }
            holder.rootView.setOnClickListener {
                //激活该分类
                if (selectedCatagory == t) {
                    return@setOnClickListener
                }
                // The previously selected row is redrawn to clear its highlight; the clicked row
                // is highlighted directly below.
                if (selectedCatagory != null) {
                    val previous = catagories.indexOf(selectedCatagory!!)
                    if (previous >= 0) {
                        cataListAdapter.notifyItemChanged(previous)
                    }
                }
                selectedCatagory = t
                //激活该分类
                item.catagories.clear()
                // A category with an empty cataId leaves item.catagories empty, so publish rejects
                // the item with the no category message.
                if (!TextUtils.isEmpty(t.cataId)) {
                    item.catagories.add(t.cataId)
                    AppLogger.error(
                        PublishInfoUtils.getPublishInfoTag(),
                        "select cata:" + t.cataId
                    )
                    holder.getView<ViewGroup>(R.id.container)?.isSelected = true
                }

            }
        }
    }

    private fun initCatagoryList() {
        //分类
        val catagoryRecyclerView = binding.catagoryList
        // With no item animator, notifyItemChanged redraws rows without a change animation.
        catagoryRecyclerView.itemAnimator = null
        catagoryRecyclerView.layoutManager = GridLayoutManager(context, 4)
        catagoryRecyclerView.addItemDecoration(
            SpacingDecoration(
                AppUtils.scaleByDensity(
                    10
                ), 0
            )
        )
        cataListAdapter = CatagoryAdapter()
        catagoryRecyclerView.adapter = cataListAdapter
        cataListAdapter.notifyDataSetChanged()

        // Appends the loaded categories to the shared list and preselects the one matching the
        // item's first category, ignoring case: "Music" matches "music". item.catagories already
        // holds that id, so only the highlight changes.
        loadCatas.dispatch(object : ActionCallback<List<CatagoryItem>> {
            override fun doAction(value: List<CatagoryItem>) {
                for (catagory in value) {
                    catagories.add(catagory)
                }
                //首先查看当前资源是否有默认分类
                if (item.catagories.size > 0) {
                    val currentCatagory = item.catagories[0].lowercase()
                    var defaultCata: CatagoryItem? = null
                    //匹配当前分类
                    for (c in value) {
                        if (c.cataId.lowercase() == currentCatagory) {
                            defaultCata = c
                            break
                        }
                    }
                    if (defaultCata != null) {
                        selectedCatagory = defaultCata
                    }
                }

                cataListAdapter.notifyDataSetChanged()
            }
        })
    }

    private fun showTagViews(tags: List<String>) {
        // The click handler is reattached on every redraw; it opens the tag picker.
        binding.imageView40.setOnClickListener {
            openTagPicker()
        }
        //暴力点，先全清了
        val oldViews = ArrayList<View>()
        if (binding.tagContainerLinear.childCount > 0) {
            val lastIndex = binding.tagContainerLinear.childCount
            var i = 0
            // The loop runs to childCount inclusive; getChildAt returns null past the end, and the
            // null check skips that entry.
            while (i <= lastIndex) {
                val tagView = binding.tagContainerLinear.getChildAt(i)
                if (tagView != null) {
                    oldViews.add(tagView)
                }
                i++
            }
            binding.tagContainerLinear.removeAllViews()
        }
        val inflater = LayoutInflater.from(context)
        if (tags.size > 0) {
            for (t in tags) {
                val tagView: View

                // Old views are reused in order, and new ones are inflated when they run out. Any
                // old views left over are not added back.
                if (oldViews.size > 0) {
                    tagView = oldViews.removeAt(0)
                } else {
                    tagView = inflater.inflate(
                        R.layout.text_tag,
                        binding.tagContainerLinear, false
                    )
                }
                val textView = tagView.findViewById<TextView>(R.id.textView79)
                // Each view removes its own tag string when clicked.
                tagView.setOnClickListener {
                    removeTag(
                        t,
                        tagView
                    )
                }

                textView.text = t

                binding.tagContainerLinear.addView(
                    tagView,
                    binding.tagContainerLinear.childCount
                )
            }
        }
    }

    /**
     * Assigned in onCreateView before init runs, because every helper reads it.
     */
    private lateinit var binding: TemplatePublishInfoBinding

    /**
     * A negative commission becomes 0. Otherwise the commission is capped at 70% of the VIP price,
     * e.g. vipPrice 800 allows at most 560. The field is rewritten only when a clamp applies.
     */
    private fun clampCommission() {
        if (item.promoteCommission < 0) {
            item.promoteCommission = 0
            updateCommissionText()
            return
        }
        //大于0.7vip价格
        val maxPromote = item.vipPrice * 0.7
        if (item.promoteCommission > maxPromote) {
            item.promoteCommission = maxPromote.toInt()
            updateCommissionText()
            return
        }
    }

    /**
     * Both free modes force the VIP price to 0; otherwise it is price × rate truncated, e.g. 999 ×
     * 0.8 gives 799.
     */
    private fun updateVipPrice() {
        if (binding.vipFree.isSelected || binding.free.isSelected) {
            item.vipPrice = 0
            updateVipPriceText()
            return
        }

        item.vipPrice = (item.price * vipDiscountRate).toInt()
        updateVipPriceText()
    }


    /**
     * Stops at the first failure, showing a toast: empty title, missing category, price under
     * minPrice (except on Google Play), then price over maxPrice.
     */
    private fun publish() {
        if (TextUtils.isEmpty(item.title)) {
            ToastUtils.showShortToast(
                context,
                R.string.publish_notitle
            )

            return
        }
        if (item.catagories.size < 1 || TextUtils.isEmpty(item.catagories[0])) {
            ToastUtils.showShortToast(
                context,
                R.string.publish_nocatagory
            )
            return
        }
        if (!AppSetting.isGooglePlay()) {
            // minPrice is compared in hundredths, so a minPrice of 100 rejects anything below
            // 1.00.
            if (item.price < minPrice) {
                ToastUtils.showShortToast(
                    context,
                    R.string.publish_priceless1
                )
                return
            }
        }
        if (item.price > maxPrice) {
            ToastUtils.showShortToast(
                context,
                R.string.publish_pricetoobig
            )
            return
        }
        // The description is read from its field only here, trimmed.
        item.resDescription = binding.editText6.text.toString().trim()
        //就是上架了
        updateVipPrice()
        // Settles the VIP price and commission for the final price before onFinish reads the item.
        clampCommission()
        // The screen is popped before onFinish is notified.
        activity!!.supportFragmentManager.popBackStack()
        onFinish.onHide()


    }

    /**
     * Opens the earnings help page in the same container.
     */
    private fun showEarningIntro() {
        addFragmentWithResTitle(
            fragmentContainerId,
            activity!!,
            R.string.template_earning_intro,
            helperAssetUrl("SettingInstructions.html")
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The binding must exist before init, which reads it throughout.
        binding = TemplatePublishInfoBinding.inflate(inflater, container, false)
        init()
        // The description text is set into editText2, whose watcher writes it into item.title
        // after init cleared the title.
        if (description.isNotEmpty()) {
            val tchars = description.toCharArray()
            binding.editText2.setText(tchars, 0, tchars.size)
        }
        return binding.root
    }

    override fun onDestroyView() {
        // Dismisses any open version history dialog so it does not outlive the view.
        currentDialog?.dismiss()
        currentDialog = null
        super.onDestroyView()

    }
}
