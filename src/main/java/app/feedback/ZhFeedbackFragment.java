/*
 * Shows a Chinese feedback page over the host activity, with a banner ad, a group join button and
 * an email button that sends zipped app logs. showFeedback adds it to the back stack. onCreateView
 * wires all three buttons to one listener that dispatches on view id. Host interaction is disabled
 * while the view exists and re-enabled in onDetach. sendEmail zips logs off the main thread and
 * hands the result to a mail app on the main thread.
 */
package app.feedback;

import android.content.Context;
import android.content.Intent;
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

public class ZhFeedbackFragment extends Fragment implements FragmentCallbacks {

    public AdViewManager bannerAds;

    public ImageButton cancelButton;
    public TextView emailButton;
    public TextView qqGroupButton;

    /**
     * Adds a new page over container layerId on the back stack under a time-based tag, so each
     * call adds a separate page; a null activity does nothing.
     */
    public static void showFeedback(FragmentActivity activity, int layerId) {
        if(activity != null) {
            FragmentManager manager = activity.getSupportFragmentManager();
            Fragment fragment = new ZhFeedbackFragment();
            String tag = "setting" + System.currentTimeMillis();
            FragmentTransaction ft = manager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            ft.add(layerId, fragment, tag).addToBackStack(tag).commit();
        }
    }

    /**
     * Valid only after onCreateView assigns the button fields, otherwise the list holds nulls.
     */
    public List<View> getClickableViews() {
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(cancelButton);
        clickableViews.add(qqGroupButton);
        clickableViews.add(emailButton);
        return clickableViews;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with onDetach, which restores interaction after checking that the host still
        // exists.
        MakerHub.getActivity().setInteractionEnabled(false);
        View view = inflater.inflate(R.layout.fragment_feedback_zh, container, false);
        initBanner(view);
        cancelButton = view.findViewById(R.id.btn_cancel);
        qqGroupButton = view.findViewById(R.id.qq_group);
        emailButton = view.findViewById(R.id.email);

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
     * Exists from construction, so it is ready when onCreateView attaches it; unknown ids are
     * ignored.
     */
    public View.OnClickListener clickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == R.id.btn_cancel) {
                getFragmentManager().popBackStack();
            } else if(id == R.id.qq_group) {
                joinQqGroup(AppSetting.getInstance().getQqGroupKey());
            } else if(id == R.id.email) {
                sendEmail();
            }
        }

    };

    public void initBanner(View view) {
        FrameLayout bannerContainer = view.findViewById(R.id.bannerContainer);
        bannerAds = new AdViewManager();
        bannerAds.showAd(getActivity(), bannerContainer);
    }

    /**
     * The intent has data but no action; if launching throws, the email flow runs and false is
     * returned.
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
                    // Capture is paused around the zip and restarted after the try block on every
                    // path.
                    LogcatHelper.getInstance().stop();
                    String srcDir = LogcatHelper.logDir;
                    String zipFile = FileUtils.getSharedFile("sendlogs.vcf");
                    FileUtils.deleteFile(zipFile);
                    AppLogger.info("sendemail", "log dir:%s", srcDir);
                    ZipUtils.zipFolder(srcDir, zipFile, false, null);
                    // Reached only when zipping returns normally; on any exception the attachment
                    // path stays null.
                    dst = zipFile;
                } catch (Exception e) {
                    AppLogger.error("sendemail", e);
                }
                LogcatHelper.getInstance().start();
                AppLogger.info("feedback", "log file:%s", dst);
                final String file = dst;
                // Dismissing the dialog and starting the mail app run on the main thread.
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        String content = String.format("附件是程序运行日志，zip文件格式，可以帮助我们检查app运行错误");
                        // A short failure toast appears when no mail app is found.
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
