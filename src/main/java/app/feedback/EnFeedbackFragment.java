/*
 * Shows an English feedback page layered over the host activity, with a banner ad and buttons that
 * open social pages, a group join link, or an email carrying zipped app logs. showFeedback adds
 * the page to the back stack, and onCreateView inflates the layout, finds the buttons and sends
 * all their taps through one listener that dispatches on view id. Host interaction is switched off
 * when the view is created and back on in onDetach, so the two must stay paired. sendEmail zips
 * logs on a worker thread, then returns to the main thread to dismiss its dialog and start the
 * mail app.
 */
package app.feedback;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.global.LogcatHelper;
import com.elrirel.R;
import com.elrirel.utils.FileUtils;
import com.elrirel.utils.ZipUtils;

import app.picker.LoadingDialog;

import app.config.MakerHub;

import java.util.ArrayList;
import java.util.List;

import analytics.AppSetting;

import ads.AdViewManager;

import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.ThreadPools;
import fragments.FragmentCallbacks;

public class EnFeedbackFragment extends Fragment implements FragmentCallbacks {

    /**
     * Replaced by a new manager each time initBanner runs, which happens on every view creation.
     */
    public AdViewManager bannerAds;

    /**
     * These stay null until onCreateView assigns them, so getClickableViews only returns real
     * views after that.
     */
    public ImageButton cancelButton;
    public TextView emailButton;
    public TextView twitterButton;
    public TextView googleGroupButton;
    public TextView facebookButton;

    /**
     * Adds a new page over the container with id layerId and puts it on the back stack, so Back or
     * cancel removes it; a null activity makes this do nothing.
     */
    public static void showFeedback(FragmentActivity activity, int layerId) {
        if(activity != null) {
            FragmentManager manager = activity.getSupportFragmentManager();
            Fragment fragment = new EnFeedbackFragment();
            // The current time makes each call's tag distinct, so repeated calls add separate
            // pages.
            String tag = "setting" + System.currentTimeMillis();
            FragmentTransaction ft = manager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            ft.add(layerId, fragment, tag).addToBackStack(tag).commit();
        }
    }

    /**
     * Builds a fresh list each call; each id must exist in the layout, or a null entry reaches
     * setOnClickListener.
     */
    public List<View> getClickableViews() {
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(cancelButton);
        clickableViews.add(twitterButton);
        clickableViews.add(googleGroupButton);
        clickableViews.add(emailButton);
        clickableViews.add(facebookButton);
        return clickableViews;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Interaction on the host stays off while this page is attached; onDetach turns it back on
        // after a null check.
        MakerHub.getActivity().setInteractionEnabled(false);
        View view = inflater.inflate(R.layout.fragment_feedback_en, container, false);
        initBanner(view);
        cancelButton = view.findViewById(R.id.btn_cancel);
        twitterButton = view.findViewById(R.id.twitter);
        googleGroupButton = view.findViewById(R.id.googlegroup);
        emailButton = view.findViewById(R.id.email);
        facebookButton = view.findViewById(R.id.facebook);

        for (View clickableView : getClickableViews()) {
            clickableView.setOnClickListener(clickListener);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (MakerHub.getActivity() != null) {
            MakerHub.getActivity().setInteractionEnabled(true);
        }
    }

    /**
     * Created with the fragment, before onCreateView attaches it; ids with no branch are ignored.
     */
    public View.OnClickListener clickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == R.id.btn_cancel) {
                // Pops the top back-stack entry, which is this page when showFeedback added it.
                getFragmentManager().popBackStack();
            } else if(id == R.id.twitter) {
                openTwitter();
            } else if(id == R.id.googlegroup) {
                // If no app handles the group link, joinQqGroup falls back to sendEmail.
                joinQqGroup(AppSetting.getInstance().getQqGroupKey());
            } else if(id == R.id.email) {
                sendEmail();
            }else if(id == R.id.facebook) {
                openFacebook();
            }
        }

    };

    /**
     * Picks a link by checking the installed app package. With no package installed, the result is
     * the web URL plus the page id. A version code at or above the threshold gives the
     * facewebmodal link wrapping that web URL, and a lower one gives the page-id link.
     */
    public String getFacebookUrl(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String FACEBOOK_URL = "https://www.facebook.com/";
        String FACEBOOK_PAGE_ID = AppSetting.getInstance().getAppAnalyticsId();
        String fcmUrl = FACEBOOK_URL + FACEBOOK_PAGE_ID;
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + fcmUrl;
            } else { //older versions of fb app
                return "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return fcmUrl; //normal web url
        }
    }

    /**
     * Builds the profile URL from the settings' analytics name plus a fixed query string.
     */
    public String getTwitterUrl(Context context) {
        return "https://twitter.com/"+ AppSetting.getInstance().getAnalyticsName()+"?s=09";
    }

    /**
     * Starts the viewer only when some activity resolves the intent; otherwise, or if starting
     * throws, the tap has no effect.
     */
    public void openFacebook() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String facebookUrl = getFacebookUrl(getContext());
        intent.setData(Uri.parse(facebookUrl));
        try {
            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    public void openTwitter() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getTwitterUrl(getContext())));
        try {
            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    public void initBanner(View view) {
        FrameLayout bannerContainer = view.findViewById(R.id.bannerContainer);
        bannerAds = new AdViewManager();
        bannerAds.showAd(getActivity(), bannerContainer);
    }

    /**
     * The intent carries only data and no action; when startActivity throws, the email flow runs
     * instead and false is returned.
     */
    public boolean joinQqGroup(String key) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            sendEmail();
            return false;
        }
    }

    public void sendEmail() {
        // The page's context is kept here, as the page may be gone when the zip is done.
        final Context context = getContext();
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setMode(LoadingDialog.MODE_LOADING);
        dialog.show();
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                String dst = null;
                try {
                    // Capture is paused around the zip and restarted after the try block, so it
                    // resumes even if zipping throws.
                    LogcatHelper.getInstance().stop();
                    String srcDir = LogcatHelper.logDir;
                    String zipFile = FileUtils.getSharedFile("sendlogs.vcf");
                    FileUtils.deleteFile(zipFile);
                    AppLogger.info("sendemail", "log dir:%s", srcDir);
                    ZipUtils.zipFolder(srcDir, zipFile, false, null);
                    // Set only after zipFolder returns; if any step throws, dst stays null and the
                    // email is started with a null attachment path.
                    dst = zipFile;
                } catch (Exception e) {
                    AppLogger.error("sendemail", e);
                }
                LogcatHelper.getInstance().start();
                AppLogger.info("feedback", "log file:%s", dst);
                final String file = dst;
                // The dialog and the email intent are UI work, so they are posted back to the main
                // thread.
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        String content = String.format("Attachment is app logs(zip file) to help us find out what is going wrong");
                        // If no app can send the mail, the listener shows a short failure toast
                        // using the context saved at the start.
                        AppUtils.sendEmailWithAttachment(context.getString(R.string.feedback), content, file, context, new AppUtils.NotFoundListener() {
                            @Override
                            public void onNotFound() {
                                Toast.makeText(context, R.string.email_fail, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });
    }

}
