/*
 * Fragment that shows a set of category containers and a banner ad, and reports the chosen
 * category string back to its caller. onCreateView inflates the binding, starts the ad in the
 * banner container, and then wires each category container to a handler that passes one
 * SearchLauncher type constant through resultCallback. dismissWithResult pops the back stack first
 * and only then invokes onFinish, so the caller receives the result after this page has been
 * removed. The info icon opens an instructions page in the same containerId, and the back button
 * pops without sending any result.
 */
package template

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import app.dialog3.SearchLauncher
import app.fragment.addFragmentWithResTitle
import app.fragment.helperAssetUrl
import app.ui.binding.MaterialTypeSelectBinding
import ads.AdViewManager
import com.elrirel.R
import app.callback.ActionCallback
import fragments.FragmentCallbacks

class CategoryPage() : Fragment(), FragmentCallbacks {

    private lateinit var binding: MaterialTypeSelectBinding
    private var bannerAd: AdViewManager? = null
    private var onFinish: ActionCallback<String>? = null
    private val resultCallback = ActionCallback<String> { category -> dismissWithResult(category) }
    /**
     * containerId and onFinish are set only by the secondary constructor, so a page created
     * through the no-argument constructor has containerId 0 and no callback.
     */
    private var containerId: Int = 0

    constructor(containerId: Int, onFinish: ActionCallback<String>) : this() {
        this.onFinish = onFinish
        this.containerId = containerId
    }

    private fun bindClickListeners() {
        // Handler names do not match the categories; each handler sends the SearchLauncher type
        // used in its body, for example the sticker container sends stickerType.
        binding.imageView69.setOnClickListener(::onInstructionsClick)
        binding.backButton.setOnClickListener(::onBackClick)
        binding.templateContainer.setOnClickListener(::onConfirmClick)
        binding.stickerContainer.setOnClickListener(::onRetryClick)
        binding.fontContainer.setOnClickListener(::onShareClick)
        binding.shapeContainer.setOnClickListener(::onCancelClick)
        binding.greencutContainer.setOnClickListener(::onHelpClick)
        binding.audioEffectContainer.setOnClickListener(::onCloseClick)
        binding.effectContainer.setOnClickListener(::onDoneClick)
        binding.transitionContainer.setOnClickListener(::onNextClick)
        binding.model3dContainer.setOnClickListener(::onSkipClick)
    }

    private fun onInstructionsClick(view: View) {
        showInstructions()
    }

    private fun onBackClick(view: View) {
        requireActivity().supportFragmentManager.popBackStackImmediate()
    }

    private fun onConfirmClick(view: View) {
        resultCallback.doAction(SearchLauncher.templateType)
    }

    private fun onRetryClick(view: View) {
        resultCallback.doAction(SearchLauncher.stickerType)
    }

    private fun onShareClick(view: View) {
        resultCallback.doAction(SearchLauncher.fontType)
    }

    private fun onCancelClick(view: View) {
        resultCallback.doAction(SearchLauncher.shapeMaskType)
    }

    private fun onHelpClick(view: View) {
        resultCallback.doAction(SearchLauncher.greenScreenType)
    }

    private fun onCloseClick(view: View) {
        resultCallback.doAction(SearchLauncher.audioEffectType)
    }

    private fun onDoneClick(view: View) {
        resultCallback.doAction(SearchLauncher.effectType)
    }

    private fun onNextClick(view: View) {
        resultCallback.doAction(SearchLauncher.transitionType)
    }

    private fun onSkipClick(view: View) {
        resultCallback.doAction(SearchLauncher.model3dType)
    }

    private fun showInstructions() {
        val activity = requireActivity()
        addFragmentWithResTitle(containerId, activity, R.string.template_earning_intro, helperAssetUrl("SettingInstructions.html"))
    }

    private fun dismissWithResult(result: String) {
        // The fragment's FragmentManager can be null once the fragment is detached; the pop is
        // then skipped, but onFinish still runs.
        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            fragmentManager.popBackStackImmediate()
        }
        onFinish?.doAction(result)
    }

    private fun initBannerAd() {
        val container: FrameLayout = binding.bannerContainer
        bannerAd = AdViewManager()
        bannerAd!!.showAd(activity, container)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The saved Bundle is discarded here, and the superclass always receives null.
        super.onCreate(null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = MaterialTypeSelectBinding.inflate(inflater, container, false)
        // initBannerAd must come after inflate because it reads binding.bannerContainer, and the
        // lateinit binding would throw before that.
        initBannerAd()
        bindClickListeners()
        return binding.root
    }
}
