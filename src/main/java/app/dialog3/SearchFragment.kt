/*
 * Shows a search screen that offers recent queries and prefetched suggestions, lets the user pick
 * a resource type, and passes the confirmed query with the chosen types to a callback. The
 * secondary constructor registers an activity-result listener for voice input and starts loading
 * saved recent queries in the background. onCreateView then inflates the binding, wires the search
 * view, the single-select type panel and the banner, and sets viewReady. Each query change goes
 * through searchSuggestions, which filters recent queries locally and either narrows the cached
 * prefetch results or asks the prefetcher for new ones. Recent queries live in recentQueries on
 * the main thread, and a copy is saved under recentKey on a background pool after each change.
 */
package app.dialog3

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import app.config.IntentResultHandler
import app.config.MakerHub
import app.ui.binding.FragmentAeSearchBinding
import com.paulrybitskyi.persistentsearchview.listeners.OnSuggestionChangeListener as SuggestionListener
import ads.AdViewManager
import analytics.AppSetting
import app.util2.AppLogger
import app.util2.ListUtils
import app.util2.ThreadPools
import com.paulrybitskyi.persistentsearchview.utils.SuggestionCreationUtil as SuggestionMerger
import com.paulrybitskyi.persistentsearchview.utils.VoiceRecognitionDelegate
import com.elrirel.R
import com.paulrybitskyi.persistentsearchview.adapters.model.SuggestionItem
import fragments.FragmentCallbacks

/**
 * 支持搜索缓存
 *
 */
class SearchFragment() : Fragment(), FragmentCallbacks {

    /**
     * Receives the panel's selected type strings and the trimmed, non-empty keyword when a query
     * is submitted.
     */
    public interface SearchCallback {
        fun onSearch(restypes: List<String>, keyword: String)
    }

    lateinit var binding: FragmentAeSearchBinding
    var viewReady = false
    lateinit var selector: BaseSelector
    lateinit var adView: AdViewManager
    lateinit var bannerContainer: FrameLayout
    /**
     * Types passed in at construction. setupSelector copies them into the panel, so later clicks
     * change selector.selected and leave this list untouched.
     */
    val selectedTypes = ArrayList<String>()
    val recentKey = "ae_search_recent"
    /**
     * Suggestions fetched for lastPrefix, reused to filter longer queries that start with that
     * prefix.
     */
    val prefixResults = ArrayList<String>()
    val recentQueries = ArrayList<String>()
    /**
     * Text of the last prefetch request. Callbacks for any other prefix are dropped, and an empty
     * value means nothing has been fetched yet.
     */
    var lastPrefix = ""
    var resultListener: IntentResultHandler? = null
    var prefetcher: Prefetcher? = null
    var searchHandler: SearchCallback? = null
    var multiTypeSupported = false

    constructor(
        prefetcher: Prefetcher, searchHandler: SearchCallback,
        selectedResTypes: List<String>, supportMultileTypes: Boolean
    ) : this() {
        // Voice-recognition results arrive through the activity, so they are routed to the search
        // view here; onDestroy unregisters this listener.
        resultListener = MakerHub.getCurrentActivity().addActivityResultListener(object: IntentResultHandler {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
                VoiceRecognitionDelegate.handleResult(binding.searchView2, requestCode, resultCode, data)
                return true
            }
        })
        this.prefetcher = prefetcher
        this.searchHandler = searchHandler
        multiTypeSupported = supportMultileTypes
        selectedTypes.addAll(selectedResTypes)
        // This starts before the view exists, so the merge step checks viewReady before it
        // refreshes suggestions.
        loadRecentQueriesAsync()
    }

    private fun setupSearchView() {
        val searchView = binding.searchView2
        searchView.setQueryInputHint(getString(R.string.search_hint))
        // The left button closes the screen by popping this fragment's back-stack entry.
        searchView.setOnLeftBtnClickListener {
            fragmentManager?.popBackStack()
        }
        searchView.setOnClearInputBtnClickListener { }
        searchView.setVoiceRecognitionDelegate(VoiceRecognitionDelegate(activity!!))
        searchView.setOnSearchConfirmedListener { searchView, query ->
            submitQuery(query)
        }
        searchView.setOnSearchQueryChangeListener { searchView, oldQuery, newQuery ->
            searchSuggestions(newQuery)
        }

        // Selecting a suggestion submits it as a search, while removing one drops it from the
        // recent list.
        searchView.setOnSuggestionChangeListener(object : SuggestionListener {
            override fun onSuggestionPicked(suggestion: SuggestionItem) {
                val text = suggestion.itemModel.text
                submitQuery(text)
            }

            override fun onSuggestionRemoved(suggestion: SuggestionItem) {
                val text = suggestion.itemModel.text
                removeRecentQuery(text)
            }
        })
    }

    /**
     * Recent suggestions are listed first, then regular ones, and the combined list replaces
     * whatever the view was showing.
     */
    fun showSuggestions(regular: List<String>, recent: List<String>) {
        val tmp = ArrayList<SuggestionItem>(SuggestionMerger
            .asRecentSearchSuggestions(recent))
        tmp.addAll(SuggestionMerger.asRegularSearchSuggestions(regular))
        binding.searchView2.setSuggestions(tmp, false)
    }

    /**
     * Blank input is ignored. Otherwise the query is recorded, sent with the panel's current
     * types, and the screen closes.
     */
    fun submitQuery(text: String?) {
        val trimmed = text!!.trim()
        if (trimmed.length > 0) {
            addRecentQuery(trimmed)
            searchHandler?.onSearch(selector.selected, trimmed)
            fragmentManager?.popBackStack()
        }
    }

    /**
     * A new query goes to the front of the list, while a duplicate leaves the order unchanged. The
     * list is copied before the background save, so later edits on the main thread cannot alter
     * the snapshot being written.
     */
    fun addRecentQuery(query: String) {
        val trimmed = query.trim()
        if (!recentQueries.contains(trimmed)) {
            recentQueries.add(0, trimmed)
            val tmp = ArrayList<String>(recentQueries)
            ThreadPools.submitNonNetwork {
                AppSetting.getInstance().saveObject(recentKey, tmp)
            }
        }
    }

    /**
     * Failures are logged rather than thrown, since this runs from onStop.
     */
    fun hideKeyboard() {
        try {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(binding.searchView2.windowToken, 0)
            binding.searchView2.clearFocus()
        } catch (e: Exception) {
            AppLogger.error(SearchLauncher.TAG, e)
        }
    }

    fun setupAds() {
        bannerContainer = binding.bannerContainer
        adView = AdViewManager()
        adView.showAd(activity, bannerContainer)
    }

    fun setupSelector() {
        selector = SingleSelectPanel(selectedTypes, binding)
        selector.bind()
    }

    /**
     * Runs from onCreateView after binding is inflated. setupSelector must run before any search,
     * because submitQuery and searchSuggestions read selector.
     */
    private fun setupComponents() {
        setupSearchView()
        setupSelector()
        setupAds()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentAeSearchBinding.inflate(inflater, container, false)
        setupComponents()
        viewReady = true

        return binding.root
    }

    /**
     * The null check makes unregistering happen at most once.
     */
    override fun onDestroy() {
        super.onDestroy()
        resultListener?.run {
            MakerHub.getCurrentActivity().removeActivityResultListener(this)
            resultListener = null
        }
    }

    /**
     * Refreshes suggestions for whatever text the view currently holds; with an empty box, for
     * example, it shows all recent queries.
     */
    override fun onResume() {
        super.onResume()

        val query = binding.searchView2.inputQuery
        searchSuggestions(query)
    }

    override fun onStop() {
        super.onStop()
        hideKeyboard()
    }

    /**
     * Reads the saved list off the main thread, then appends its entries on the main thread after
     * any queries added in the meantime, skipping duplicates.
     */
    @SuppressWarnings("unchecked")
    fun loadRecentQueriesAsync() {
        ThreadPools.submitNonNetwork {
            val obj = AppSetting.getInstance().getObjectValue(recentKey)
            if (obj != null) {
                obj as List<String>
                if (obj.size > 0) {
                    ThreadPools.postOnMain {
                        obj.forEach {
                            if (!recentQueries.contains(it)) {
                                recentQueries.add(it)
                            }
                        }
                        if (viewReady) {
                            val query = binding.searchView2.inputQuery
                            searchSuggestions(query)
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty input shows all recent queries. Otherwise only recent queries containing the text are
     * kept, and if the text extends lastPrefix, the cached results are filtered without a new
     * fetch. For example, after a fetch for "ca", typing "cat" filters the "ca" results, while
     * typing "do" starts a new fetch.
     */
    fun searchSuggestions(query: String?) {
        val trimmed = query!!.trim()
        if (trimmed.length < 1) {
            //no query, show recent if any
            val regular = emptyList<String>()
            showSuggestions(regular, recentQueries)
            return
        }

        // The text is the same as the last fetch, so the suggestions already shown stay as they
        // are.
        if (lastPrefix.length > 0 && lastPrefix == trimmed) {
            return
        }

        val regular = ArrayList<String>()
        val recent = ArrayList<String>()
        recentQueries.forEach {
            if (it.contains(trimmed)) {
                recent.add(it)
            }
        }

        if (lastPrefix.length > 0 && trimmed.startsWith(lastPrefix)) {
            prefixResults.forEach {
                if (it.contains(trimmed)) {
                    regular.add(it)
                }
            }
            showSuggestions(regular, recent)
            return
        }

        // For a new prefix, the cache is cleared and only matching recent queries are shown until
        // the prefetcher answers.
        lastPrefix = trimmed
        prefixResults.clear()
        showSuggestions(regular, recent)

        prefetcher?.run {
            val tmp = ArrayList<String>(selector.selected)

            // The callback may run on another thread, so it moves to the main thread. It drops the
            // results if the user has moved to another prefix or the fragment is detached.
            prefetch(tmp, trimmed) {
                ThreadPools.postOnMain {
                    if (lastPrefix == trimmed && !isDetached) {
                        if (it != null) {
                            prefixResults.addAll(it)
                            showSuggestions(prefixResults, recent)
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves only when the query was actually in the list.
     */
    fun removeRecentQuery(query: String) {
        val trimmed = query.trim()
        if (recentQueries.remove(trimmed)) {
            val tmp = ArrayList(recentQueries)
            ThreadPools.submitNonNetwork {
                AppSetting.getInstance().saveObject(recentKey, tmp)
            }
        }
    }
}
