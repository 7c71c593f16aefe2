package app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import app.ui.binding.HelperFragmentBinding

/**
 * Shows one page (a help page in the assets, say) under a title bar whose back button closes it.
 */
class WebFragment() : Fragment() {

    constructor(title: String, uri: String) : this() {
        arguments = Bundle().apply {
            putString(ARG_TITLE, title)
            putString(ARG_URI, uri)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = HelperFragmentBinding.inflate(inflater, container, false)
        binding.title.text = arguments?.getString(ARG_TITLE).orEmpty()
        binding.backButton.setOnClickListener { parentFragmentManager.popBackStack() }
        binding.webView.webViewClient = WebViewClient()
        binding.webView.loadUrl(arguments?.getString(ARG_URI).orEmpty())
        return binding.root
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_URI = "uri"
    }
}
