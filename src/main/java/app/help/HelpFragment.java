/*
 * Shows the app's help pages in a WebView, with a back button that pops the fragment back stack.
 * onCreateView picks the Chinese or English help page from the current language, loads it and sets
 * up the WebView. The nested client shows the progress bar while a page loads and keeps every link
 * inside the same WebView.
 */
package app.help;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.elrirel.R;

import analytics.AppSetting;

import app.state.LanguageUtils;

public class HelpFragment extends Fragment {

	public WebView webView;
	public final String tag = "AeHelpFragment";
	public ProgressBar progressBar;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ae_help_main, container, false);
		v.bringToFront();
		ImageView back = v.findViewById(R.id.back_bt);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		webView = v.findViewById(R.id.help_webview);
		progressBar = v.findViewById(R.id.pg);
		progressBar.bringToFront();
		// Whatever value this returns is replaced below by the page chosen for the language.
		String url = AppSetting.getInstance().getCopyright();
		TextUtils.isEmpty(url);

		if (LanguageUtils.isChinese()) {
			url = "https://www.helpdocs.example/HELP/ZH/help.html";
		} else {
			url = "https://www.helpdocs.example/HELP/EN/help-English.html";
		}

		webView.loadUrl(url);
		setupWebView();
		return v;
	}

	public class HelpWebViewClient extends WebViewClient {
		public HelpWebViewClient() {

		}

		/**
		 * Hides the progress bar once loading ends; onPageStarted shows it again for each new
		 * page.
		 */
		public void onPageFinished(WebView view, String url) {
			view.getSettings().setJavaScriptEnabled(true);
			progressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			view.getSettings().setJavaScriptEnabled(true);
			progressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		/**
		 * Loads every link in this WebView and returns true, so no page opens outside the
		 * fragment.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	/**
	 * Turns on JavaScript and plugins, uses narrow-column layout, registers this fragment as a
	 * JavaScript object named imagelistner, and installs the page client and a default chrome
	 * client.
	 */
	@SuppressLint("JavascriptInterface")
	public void setupWebView() {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setUserAgentString(webView.getSettings().getUserAgentString());
		webView.addJavascriptInterface(this, "imagelistner");
		webView.setWebViewClient(new HelpWebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
	}

}
