/*
 * Shows the profile of the user's master from a UserRelationsData: avatar, nickname, VIP badge, a
 * scrollable notice, and a list of nickname, gender and QQ group, plus a control that disconnects
 * the master. addTo stores the relations in a field and also serialized in the arguments.
 * onCreateView restores the field from the arguments when it is empty, then builds the title bar
 * and views. Tapping the QQ group row copies the group to the clipboard. The dismiss control goes
 * through requestDismiss to dismissMaster, which asks UserDataLayer to disconnect and reports the
 * outcome with toasts.
 */
package app.apprentice;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrirel.R;
import com.elrirel.data.MyHttpReturnValue;
import com.elrirel.data.TYJsonStatusRes;
import com.elrirel.data.TYUserPublicInfo1;
import com.elrirel.data.UserRelationsData;
import com.elrirel.data.eTYGender;
import com.elrirel.mode.MyImageManage;

import app.config.MakerHub;

import app.ui.language.LanguageUtils;

import java.util.ArrayList;
import java.util.List;

import layout.user.UserVipStatus;

import app.select.SettingList;

import fragments.FragmentCallbacks;

import app.util2.CancelToken;
import app.util2.ObjectSerializer;

import app.ui.ToastUtils;

public class MasterProfileFragment extends Fragment implements FragmentCallbacks {
    /**
     * Must be non-null before initViews runs; initViews and the list binders read masterPublicInfo
     * from it.
     */
    public UserRelationsData relations;
    public ImageView userPic;
    public SettingList infoListView;

    /**
     * Static entry used by the dismiss click handler; it only forwards to dismissMaster.
     */
    public static void requestDismiss(MasterProfileFragment fragment) {
        fragment.dismissMaster();
    }

    public static MasterProfileFragment addTo(FragmentManager manager, int containerId, UserRelationsData relations) {
        MasterProfileFragment fragment = new MasterProfileFragment();
        fragment.relations = relations;
        // Also kept serialized in the arguments, so a page the system makes again still has them.
        Bundle args = new Bundle();
        args.putByteArray("relations", ObjectSerializer.serialize(relations));
        fragment.setArguments(args);
        String tag = "MasterProfile" + System.currentTimeMillis();
        manager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).add(containerId, fragment, tag).addToBackStack(tag).commit();
        return fragment;
    }

    public void copyQQGroup() {
        Context activity = getActivity();
        getContext();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
        TYUserPublicInfo1 masterPublicInfo = relations.masterPublicInfo;
        // Nothing is copied and no toast is shown when the master info is missing or its group is
        // empty.
        if (masterPublicInfo != null && !TextUtils.isEmpty(masterPublicInfo.userqqgroup)) {
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.qqgroup),
                    relations.masterPublicInfo.userqqgroup));
            Toast.makeText(getContext(), R.string.copytoclipboard, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compares the stored int with eTYGender ordinals, so any value other than Male or Female,
     * including out-of-range ones, falls through to Other. For example, Female.ordinal() outside a
     * Chinese context gives "Female". The language is checked on each call, not cached.
     */
    public String genderName(int gender) {
        if (gender == eTYGender.Male.ordinal()) {
            if (LanguageUtils.isChineseContext(getContext())) {
                return "男";
            }
            return "Male";
        }
        if (gender == eTYGender.Female.ordinal()) {
            if (LanguageUtils.isChineseContext(getContext())) {
                return "女";
            }
            return "Female";
        }
        if (LanguageUtils.isChineseContext(getContext())) {
            return "其他";
        }
        return "Other";
    }

    /**
     * Builds three rows with no detail marker and no divider. The binders read relations when a
     * row is bound rather than when the list is built, so each row shows the value current at bind
     * time.
     */
    public List<SettingList.SettingItem> buildInfoItems() {
        List<SettingList.SettingItem> list = new ArrayList<>();
        SettingList.SettingItem nickNameItem = new SettingList.SettingItem(getString(R.string.nickname), 0, null, new SettingList.ValueBinder() {
            @Override
            public void bindValue(SettingList.SettingItem item, TextView view) {
                view.setText(relations.masterPublicInfo.nickName);
            }
        });
        nickNameItem.showDetail = false;
        nickNameItem.hasDivider = false;
        list.add(nickNameItem);
        SettingList.SettingItem genderItem = new SettingList.SettingItem(getString(R.string.gender), 0, null, new SettingList.ValueBinder() {
            @Override
            public void bindValue(SettingList.SettingItem item, TextView view) {
                view.setText(genderName(relations.masterPublicInfo.gender));
            }
        });
        genderItem.showDetail = false;
        genderItem.hasDivider = false;
        list.add(genderItem);
        // Only this row has a click action, which copies the group to the clipboard.
        SettingList.SettingItem qqGroupItem = new SettingList.SettingItem(getString(R.string.qqgroup), 0, new Runnable() {
            @Override
            public void run() {
                copyQQGroup();
            }
        }, new SettingList.ValueBinder() {
            @Override
            public void bindValue(SettingList.SettingItem item, TextView view) {
                view.setText(relations.masterPublicInfo.userqqgroup);
            }
        });
        qqGroupItem.showDetail = false;
        qqGroupItem.hasDivider = false;
        list.add(qqGroupItem);
        return list;
    }

    public void initTitleBar(View view) {
        ((ImageButton) view.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack undoes the add transaction made in addTo.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    public void initViews(View view) {
        userPic = (ImageView) view.findViewById(R.id.login_userPic);
        // The avatar loads only for a non-empty URL, and on failure the layout's default image
        // stays.
        if (!TextUtils.isEmpty(relations.masterPublicInfo.userImageUrl)) {
            MyImageManage.getInstance().loadImageWithListener(relations.masterPublicInfo.userImageUrl, CancelToken.DEFAULT, new MyImageManage.ImageLoadListener() {
                @Override
                public void onFailed(String url, Exception error, Drawable drawable) {}

                @Override
                public void onFinish(String url, String path, Drawable drawable) {
                    userPic.setImageDrawable(drawable);
                }

                @Override
                public void onProgress(String url, float progress) {}
            });
        }
        ((TextView) view.findViewById(R.id.login_uid)).setText(relations.masterPublicInfo.nickName);
        UserVipStatus masterVipStatus = relations.masterVipStatus;
        // The badge is only ever shown here, never hidden, so without a valid status it keeps the
        // layout's initial visibility.
        if (masterVipStatus != null && masterVipStatus.isValid()) {
            ((ImageView) view.findViewById(R.id.vipflag)).setVisibility(View.VISIBLE);
        }
        TextView noticeView = (TextView) view.findViewById(R.id.masternotice);
        // Lets a long notice scroll inside the TextView.
        noticeView.setMovementMethod(ScrollingMovementMethod.getInstance());
        TYUserPublicInfo1 masterPublicInfo = relations.masterPublicInfo;
        if (masterPublicInfo != null) {
            noticeView.setText(masterPublicInfo.userNotice);
        }
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.moreinfomation);
        infoListView = new SettingList(getContext(), recyclerView, buildInfoItems());
        view.findViewById(R.id.textView175).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the disconnect only; the page itself is not popped here.
                MasterProfileFragment.requestDismiss(MasterProfileFragment.this);
            }
        });
    }

    public final void dismissMaster() {
        // Toasts use the application context, which remains available even if this fragment has
        // been detached by the time the request ends.
        UserDataLayer.disconnectMaster(new UserDataLayer.ResultCallback<MyHttpReturnValue<UserRelationsData>>() {
            @Override
            public void onError(TYJsonStatusRes res) {
                ToastUtils.showShortToast(MakerHub.getAppContext(), res.toString());
            }

            @Override
            public void onSuccess(MyHttpReturnValue<UserRelationsData> value) {
                // A reply that is not ok shows no toast at all.
                if (value.isOk()) {
                    ToastUtils.showShortToast(MakerHub.getAppContext(), R.string.succeeddimiss);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The serialized copy from the arguments is used only when the field is empty, as when the
        // system recreates the fragment without going through addTo.
        if (relations == null && getArguments() != null) {
            relations = ObjectSerializer.deserialize(getArguments().getByteArray("relations"));
        }
        View view = inflater.inflate(R.layout.fragment_master_profile, container, false);
        initTitleBar(view);
        initViews(view);
        return view;
    }
}
