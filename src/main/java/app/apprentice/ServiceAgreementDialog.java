/*
 * Shows the service agreement as a web page inside a fragment container, with a cancel button that
 * pops it off the back stack. The static entry point puts an optional address into the fragment
 * arguments and adds the fragment in a fade-animated transaction. onCreateView then picks the page
 * to load: the argument first, else the address from the app settings, else a fixed default.
 */
package app.apprentice;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elrirel.R;

import analytics.AppSetting;
import fragments.FragmentCallbacks;

public class ServiceAgreementDialog extends Fragment implements FragmentCallbacks{

    /**
     * Each call builds a tag from the current time in milliseconds, so repeated calls add separate
     * back-stack entries. A null url leaves the arguments unset, and onCreateView falls back to
     * the other sources.
     */
    static public void showServiceAgreement(FragmentManager manager,int containerId,String url) {
        Fragment dlgFragment = new ServiceAgreementDialog();
        if (url != null) {
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            dlgFragment.setArguments(bundle);
        }
        String tag = "serviceagreement" + System.currentTimeMillis();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).add(containerId, dlgFragment, tag).addToBackStack(tag).commit();
    }

    public WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_service_agree, container, false);
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //退出
                getFragmentManager().popBackStack();
            }
        });

        webView = view.findViewById(R.id.service_agree_content);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        String url = null;
        if (getArguments() != null) {
            url = getArguments().getString("url");
        }
        // TextUtils.isEmpty treats both null and an empty string as missing, so an empty argument
        // also falls through to the settings address, and an empty settings address falls through
        // to the default.
        if (TextUtils.isEmpty(url)) {
            url = AppSetting.getInstance().getPrivacyUrl();
        }
        if (TextUtils.isEmpty(url)) {
            url = "http://www.site.example/privacy.htm";
        }
        webView.loadUrl(url);
        return view;
    }
}
