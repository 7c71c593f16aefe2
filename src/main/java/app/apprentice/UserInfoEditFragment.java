package app.apprentice;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.elrirel.R;
import com.elrirel.data.MyHttpReturnValue;
import com.elrirel.data.TYUserPublicInfo;
import com.elrirel.data.eTYGender;
import com.elrirel.mode.EmojiDataLayer;
import com.elrirel.network.HttpManage;

import analytics.NotificationCenter;
import analytics.ProfileKeys;
import app.config.MakerHub;
import app.util2.ThreadPools;
import fragments.FragmentCallbacks;

/**
 * Edits one field of the signed-in user's profile. The confirm event names the field (nickname,
 * gender, signature or QQ group); on confirm the field is sent to the server and, once the server
 * accepts it, "UserInfoChangedNotification" is posted so the profile page reloads.
 */
public class UserInfoEditFragment extends Fragment implements FragmentCallbacks {
    public String title;
    public String value;
    public String confirmEvent;
    public EditText input;
    public RadioGroup genderGroup;

    public static UserInfoEditFragment showUserInfoEdit(int containerId, String title, String value, String confirmEvent) {
        UserInfoEditFragment fragment = new UserInfoEditFragment();
        fragment.title = title;
        fragment.value = value;
        fragment.confirmEvent = confirmEvent;
        FragmentManager manager = MakerHub.getCurrentActivity().getSupportFragmentManager();
        String tag = "UserInfoEdit" + System.currentTimeMillis();
        manager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).add(containerId, fragment, tag).addToBackStack(tag).commit();
        return fragment;
    }

    public boolean isGenderEdit() {
        return "UPDATEGD_CONFIRM_EVENT".equals(confirmEvent);
    }

    /**
     * The profile key the confirm event stands for; null for an unknown event.
     */
    public String profileKey() {
        if ("UPDATENK_CONFIRM_EVENT".equals(confirmEvent)) {
            return ProfileKeys.INSTANCE.getNameKey();
        } else if ("UPDATEGD_CONFIRM_EVENT".equals(confirmEvent)) {
            return ProfileKeys.INSTANCE.getGenderKey();
        } else if ("UPDATESN_CONFIRM_EVENT".equals(confirmEvent)) {
            return ProfileKeys.INSTANCE.getNoticeKey();
        } else if ("UPDATE_USERGROUP_EVENT".equals(confirmEvent)) {
            return ProfileKeys.INSTANCE.getQqGroupKey();
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setClickable(true);
        root.setBackgroundColor(0xffffffff);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        root.addView(titleView);
        if (isGenderEdit()) {
            genderGroup = new RadioGroup(context);
            int[] names = {R.string.userGenderMale, R.string.userGenderFemale};
            for (int i = 0; i < names.length; i++) {
                RadioButton button = new RadioButton(context);
                button.setId(View.generateViewId());
                button.setText(names[i]);
                button.setTag(eTYGender.values()[i]);
                genderGroup.addView(button);
                if (getString(names[i]).equals(value)) {
                    genderGroup.check(button.getId());
                }
            }
            root.addView(genderGroup);
        } else {
            input = new EditText(context);
            input.setText(value);
            root.addView(input);
        }
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        Button ok = new Button(context);
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        root.addView(buttons);
        return root;
    }

    public void close() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Writes the edited value into the stored user info and sends that field; an unchanged value
     * or no gender choice only closes the page.
     */
    public void confirm() {
        TYUserPublicInfo info = EmojiDataLayer.getInstance().getUserInfo();
        String key = profileKey();
        if (info == null || key == null) {
            close();
            return;
        }
        final eTYGender oldGender = info.gender;
        final String oldNickName = info.nickName;
        final String oldNotice = info.userNotice;
        final String oldQqGroup = info.userqqgroup;
        if (isGenderEdit()) {
            View checked = genderGroup.findViewById(genderGroup.getCheckedRadioButtonId());
            if (checked == null || checked.getTag() == info.gender) {
                close();
                return;
            }
            info.gender = (eTYGender) checked.getTag();
        } else {
            String text = input.getText().toString().trim();
            if (TextUtils.equals(text, value)) {
                close();
                return;
            }
            if ("UPDATENK_CONFIRM_EVENT".equals(confirmEvent)) {
                info.nickName = text;
            } else if ("UPDATESN_CONFIRM_EVENT".equals(confirmEvent)) {
                info.userNotice = text;
            } else {
                info.userqqgroup = text;
            }
        }
        final TYUserPublicInfo sent = info;
        final Context appContext = MakerHub.getAppContext();
        final Runnable restore = new Runnable() {
            @Override
            public void run() {
                // Only the field this request changed is put back, so a failed request does not
                // undo another edit sent meanwhile.
                if (isGenderEdit()) {
                    sent.gender = oldGender;
                } else if ("UPDATENK_CONFIRM_EVENT".equals(confirmEvent)) {
                    sent.nickName = oldNickName;
                } else if ("UPDATESN_CONFIRM_EVENT".equals(confirmEvent)) {
                    sent.userNotice = oldNotice;
                } else {
                    sent.userqqgroup = oldQqGroup;
                }
            }
        };
        HttpManage.getInstance().getUserLoginProvider().updateUserInfo(sent, key, new EmojiDataLayer.ResultListener<MyHttpReturnValue<Boolean>>() {
            @Override
            public void onFinish(final MyHttpReturnValue<Boolean> val, int requestCode) {
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (val != null && Boolean.TRUE.equals(val.value)) {
                            NotificationCenter.postValue("UserInfoChangedNotification", sent);
                        } else {
                            restore.run();
                            if (val != null) {
                                Toast.makeText(appContext, val.toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }

            @Override
            public void onProgress(String url, long current, long total, int requestCode) {
            }

            @Override
            public void onFailed(final HttpManage.eTYNetworkStatus status, final Exception error, int requestCode) {
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        restore.run();
                        Toast.makeText(appContext, error != null ? error.toString() : String.valueOf(status), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        close();
    }
}
