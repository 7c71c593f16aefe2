/*
 * A fragment for picking tags. Predefined tags start selected, more are fetched on the network
 * pool and appended on the main thread, and the user can filter them by search text or type a new
 * tag. allTags keeps every known tag in display order, with tagModels used for search matching.
 * refreshGrid rebuilds tagItems from these and reselects the selected tags. The grid's change
 * callback writes its selection back into selectedTags, which directly backs the horizontal added
 * list. Confirm hands selectedTags to onFinish and pops the back stack.
 */
package app.publish

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callback.ActionCallback
import fragments.FragmentCallbacks
import app.grid.ContainerSelectableItem
import app.grid.SelectGrid
import app.dialog3.SearchableText as TagModel
import app.recycler2.CommonViewHolder
import app.select.SpacingDecoration
import app.ui.ToastUtils
import app.ui.binding.TagSelectBinding
import app.util2.AppUtils
import app.util2.CancelToken
import app.util2.ThreadPools
import com.elrirel.R
import com.zhy.adapter.recyclerview.CommonAdapter
import ui.viewstack.ListDiffer

class PublishTagsFragment() : Fragment(), FragmentCallbacks {
    /**
     * fetch gets the offset and page size and reports through onFinish; the reply may arrive on
     * any thread, because onTagsFetched posts to the main thread.
     */
    interface TagFetcher {
        fun fetch(from: Int, count: Int, onFinish: ActionCallback<List<String>>)
    }
    // The tags are kept in the arguments, so a picker the system makes again still has them; the
    // fetcher and the finish callback are not, and are then null.
    constructor(tagFetch: TagFetcher, predefinedtags: List<String>, onFinish: ActionCallback<List<String>>) : this() {
        this.tagFetch = tagFetch
        this.onFinish = onFinish
        arguments = Bundle().apply { putStringArrayList("predefinedtags", ArrayList(predefinedtags)) }
    }
    private var tagFetch: TagFetcher? = null
    /**
     * requireArguments throws if the fragment was made without the tag-taking constructor and has
     * no arguments.
     */
    private val predefinedtags: List<String> get() = requireArguments().getStringArrayList("predefinedtags")!!
    private var onFinish: ActionCallback<List<String>>? = null
    lateinit var binding: TagSelectBinding
    lateinit var gridList: SelectGrid<TagItem>
    private lateinit var addedAdapter: TagAdapter
    /**
     * Grows by each received batch's size and is passed as from to fetch.
     */
    private var loadOffset = 0
    private val tagItems = ArrayList<TagItem>()
    private val allTags = ArrayList<String>()
    private val tagModels = ArrayList<TagModel>()
    private var searchText = ""
    /**
     * Checked only when a typed tag is added, not when tags are selected in the grid.
     */
    private var maxTagCount = 5
    private val selectedTags = ArrayList<String>()
    private val pageSize = 1000
    private fun init() {
        // selectedTags is filled before the grid exists; the refreshGrid call at the end of init
        // is what shows these tags as selected.
        selectedTags.addAll(predefinedtags)
        addTags(predefinedtags)
        binding.backButton.setOnClickListener { onCloseClick(it) }
        binding.next.setOnClickListener(this::onConfirmClick)
        gridList = SelectGrid(context!!, binding.catagoryList, R.layout.text_red_gray_selectable, false)
        gridList.initWithFixWidth(AppUtils.scaleByDensity(64))
        gridList.setOnDataChanged(object : ActionCallback<List<TagItem>> {
            override fun doAction(value: List<TagItem>) {
                // Example: selected [a, b], search shows [b, c], grid selection [c]; a is kept
                // because it is not in tagItems, b is dropped, so the list becomes [a, c].
                val list = ArrayList<String>()
                for (tag in selectedTags) {
                    if (tagItems.none { it.text == tag }) list.add(tag)
                }
                if (value.size > 0) {
                    for (item in value) {
                        list.add(item.text)
                    }
                }
                binding.tagCount.text = list.size.toString()
                // Replaces selectedTags with the grid's selection, keeping selected tags hidden by
                // the search, through ListDiffer, which
                // notifies addedAdapter because that adapter is backed by selectedTags.
                ListDiffer.applyDiff(addedAdapter, selectedTags, CancelToken.DEFAULT, list, { str1, str2 ->
                    str1.compareTo(str2)
                })
            }
        })
        binding.textView87.setOnClickListener(this::onAddTagClick)
        binding.editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s.toString()
                // Skips rebuilding when the text is unchanged; setText("") in onAddTagClick also
                // comes through here and clears any filter.
                if (text != searchText) {
                    searchText = text
                    refreshGrid()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        initAddedList()
        refreshGrid()
        loadTagsAsync()
    }

    private fun onCloseClick(it: View) {
        activity!!.supportFragmentManager.popBackStackImmediate()
    }

    private fun onConfirmClick(it: View) {
        onFinish?.doAction(selectedTags)
        activity!!.supportFragmentManager.popBackStackImmediate()
    }

    private fun onAddTagClick(it: View) {
        val text = binding.editText.text.toString().trim()
        binding.editText.setText("")
        // The input has already been cleared, in both branches.
        val count = selectedTags.size
        if (count >= maxTagCount) {
            ToastUtils.showShortToast(context, (context?.getString(R.string.atmost)).toString() + ":" + maxTagCount)
        }
        else if (!TextUtils.isEmpty(text)) {
            val grid = addTagFirst(text)
            // The first refresh puts a new tag into tagItems; the second, after it joins
            // selectedTags, selects it in the grid.
            if (grid) {
                refreshGrid()
            }
            var has = false
            for (t in selectedTags) {
                if (t==text) {
                    has = true
                    break
                }
            }
            if (!has) {
                selectedTags.add(text)
                // The index is the last one, since add appends to selectedTags, the adapter's
                // backing list.
                addedAdapter.notifyItemInserted(selectedTags.size-1)
                // When the tag was already known, the grid is not rebuilt, so only the selection
                // is updated.
                if (!grid) {
                    refreshSelectedView()
                }
            }
            if (grid) {
                refreshGrid()
            }
        }
    }

    private fun fetchTags() {
        // With no fetcher, as after the system recreates the fragment, nothing is loaded.
        tagFetch?.fetch(loadOffset, pageSize) {
            onTagsFetched(it)
        }
    }

    private fun onTagsFetched(tags: List<String>?) {
        // A null or empty reply is ignored and loadOffset stays put.
        if (tags != null && tags.size>0) {
            ThreadPools.postOnMain {
                appendTags(tags)
            }
        }
    }

    private fun appendTags(tags: List<String>) {
        addTags(tags)
        loadOffset += tags.size
        refreshGrid()
    }

    /**
     * New tags go to the front of allTags but the end of tagModels, so they show first without a
     * search and last among search matches.
     */
    private fun addTagFirst(tag: String): Boolean {
        var changed = false
        val tag = tag.trim()
        if (!allTags.contains(tag)) {
            allTags.add(0, tag)
            tagModels.add(TagModel(tag))
            changed = true
        }
        return changed
    }

    private fun addTags(tags: List<String>): Boolean {
        var changed = false
        for (tage in tags) {
            val tag = tage.trim()
            if (!allTags.contains(tag)) {
                allTags.add(tag)
                tagModels.add(TagModel(tag))
                changed = true
            }
        }
        return changed
    }

    private fun initAddedList() {
        binding.addedList.itemAnimator = null
        binding.addedList.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        binding.addedList.addItemDecoration(SpacingDecoration(AppUtils.scaleByDensity(10), 0))
        addedAdapter = TagAdapter()
        binding.addedList.adapter = addedAdapter
        addedAdapter.notifyDataSetChanged()
    }

    private fun loadTagsAsync() {
        ThreadPools.executeOnNetworkPool {
            fetchTags()
        }
    }

    private fun refreshGrid() {
        tagItems.clear()
        // An empty search shows all of allTags; otherwise only tagModels entries whose matchesText
        // is true, by their rawText.
        if (searchText.length<1) {
            for (tag in allTags) {
                tagItems.add(TagItem(tag))
            }
        }
        else {
            for (tagModel in tagModels) {
                if (tagModel.matchesText(searchText)) {
                    tagItems.add(TagItem(tagModel.rawText))
                }
            }
        }
        gridList.setItems(tagItems)
        // setItems replaces the grid items, so the selection must be applied again.
        refreshSelectedView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = TagSelectBinding.inflate(inflater, container, false)
        init()
        return binding.root
    }

    private fun refreshSelectedView() {
        val items = ArrayList<TagItem>()
        for (tag in selectedTags) {
            // Selected tags hidden by the search find no item and stay unselected in the grid, yet
            // remain in selectedTags and in the count.
            val it = tagItems.firstOrNull {
                it.text==tag
            }
            if (it!=null) items.add(it)
        }
        gridList.selectItems(items)
        binding.tagCount.text = selectedTags.size.toString()
    }

    /**
     * Backed by selectedTags itself, so each change to that list needs a matching notify call on
     * this adapter.
     */
    inner class TagAdapter : CommonAdapter<String>(context, R.layout.text_red_gray_selectable, selectedTags) {
        override fun convert(holder: CommonViewHolder?, t: String?, position: Int) {
            holder?.setText2(R.id.textView, t)
            val container = holder?.getView<ViewGroup>(R.id.container)
            // The added list reuses the grid's selectable layout, always shown in its selected
            // state.
            container?.isSelected = true
        }

    }

    /**
     * Items are matched to tags by text elsewhere, not by identity.
     */
    class TagItem(val text: String): ContainerSelectableItem(
        true,
        R.id.container) {
        override fun onBind(view: View) {
            super.onBind(view)
            view.findViewById<TextView>(R.id.textView).text = text
        }
    }
}
