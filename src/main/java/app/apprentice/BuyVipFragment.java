/*
 * Shows the member page that lets a logged-in user buy, renew or upgrade VIP, and switches between
 * a member view and a non-member view as the status changes. showWithListener runs the login flow
 * first. addTo then creates the page with the returned user info and pushes it on the back stack.
 * initViews renders the cached status once. Later statuses come from the VipStatusChanged
 * notification, observed from onCreateView until onDestroy, or from the callback given to
 * VipShopFragment, and both feed updateVipStatus. finishListener is told to hide once the status
 * shows lifetime membership or positive valid days.
 */
package app.apprentice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.FragmentManager;

import com.elrirel.R;
import com.elrirel.data.TYJsonStatusRes;
import com.elrirel.data.TYUserPublicInfo;

import app.picker.DialogHelper;

import app.base.MeTabFragment;

import app.callback.ActionCallback;

import java.util.Map;

import layout.user.UserVipStatus;

import analytics.AppSetting;
import analytics.NotificationCenter;

import app.util2.AppLogger;
import app.util2.ThreadPools;

import app.async.HideListener;

public class BuyVipFragment extends MeTabFragment {

    /**
     * After updateVipStatus exactly one of these two groups is visible, except for lifetime
     * members, where both are hidden.
     */
    public Group vipGroup;
    public Group noVipGroup;

    public LoginVipCard statusView;
    public TYUserPublicInfo userInfo;
    public int containerId;
    /**
     * Set by showWithListener after addTo returns and may stay null, in which case updateVipStatus
     * skips the hide call.
     */
    public HideListener finishListener;

    /**
     * The status is posted to the main thread because updateVipStatus changes views. A
     * notification with no value is dropped, unlike a direct null call to updateVipStatus, which
     * shows the non-member view.
     */
    public NotificationCenter.NamedObserver vipStatusListener = new NotificationCenter.NamedObserver() {
        @Override
        public void onNotification(String name, Map<String, Object> userInfo) {
            if ("VipStatusChanged".equals(name)) {
                final UserVipStatus status = (UserVipStatus) userInfo.get("value");
                if (status != null) {
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            updateVipStatus(status);
                        }
                    });
                }
            }
        }
    };

    public BuyVipFragment() {
        super("购买vip");
    }

    /**
     * Chooses the view from the status: null shows the purchase group, lifetime hides both groups,
     * and otherwise validDays decides. For example, validDays 0 shows the purchase group while 30
     * shows the member group. The card is rebound for every non-null status, and both member cases
     * call finishListener.onHide so a caller can close its flow once membership is confirmed.
     */
    public void updateVipStatus(UserVipStatus status) {
        if (status == null) {
            AppLogger.log("vip", "vip status is null");
            vipGroup.setVisibility(View.GONE);
            noVipGroup.setVisibility(View.VISIBLE);
            return;
        }
        statusView.bindUser(getContext(), userInfo, status);
        if (status.isLifeTime()) {
            noVipGroup.setVisibility(View.GONE);
            vipGroup.setVisibility(View.GONE);
            HideListener listener = finishListener;
            if (listener != null) {
                listener.onHide();
                return;
            }
        } else {
            if (status.validDays <= 0L) {
                vipGroup.setVisibility(View.GONE);
                noVipGroup.setVisibility(View.VISIBLE);
                return;
            }
            noVipGroup.setVisibility(View.GONE);
            vipGroup.setVisibility(View.VISIBLE);
            HideListener listener = finishListener;
            if (listener != null) {
                listener.onHide();
            }
        }
    }

    public void initViews(View view) {
        // The card and the first updateVipStatus call both use the status read here, so the page
        // opens with whatever UserDataLayer already holds, before any notification arrives.
        UserVipStatus status = UserDataLayer.getMembershipStatus();
        statusView = new LoginVipCard(view, userInfo, status);
        vipGroup = (Group) view.findViewById(R.id.vipgroup);
        noVipGroup = (Group) view.findViewById(R.id.novipgroup);
        ((Button) view.findViewById(R.id.renewvip)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyVip(true);
            }
        });
        ((Button) view.findViewById(R.id.buyvip)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyVip(true);
            }
        });
        ((Button) view.findViewById(R.id.upgrade)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the upgrade button passes false; the renew and buy buttons above both pass
                // true.
                buyVip(false);
            }
        });
        // Must come after the groups are looked up, since updateVipStatus dereferences them.
        updateVipStatus(status);
    }

    // Shows the VIP agreement page first when it has not been accepted yet
    public void buyVip(final boolean renew) {
        if (!AppSetting.hasAgreedVipAgreement()) {
            // The first Runnable opens the shop and the second does nothing; either way the method
            // returns without opening the shop directly.
            DialogHelper.showPrivacyWebDialog(getActivity(), "file:///android_asset/htmls/vip.html", new Runnable() {
                @Override
                public void run() {
                    FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
                    VipShopFragment.newInstance(supportFragmentManager, renew, containerId, userInfo.userId, new StatusCallback() {
                        @Override
                        public void onJsonStatus(TYJsonStatusRes res) {}

                        @Override
                        public void onVipStatus(UserVipStatus status) {
                            updateVipStatus(status);
                        }
                    });
                }
            }, new Runnable() {
                @Override
                public void run() {}
            });
            return;
        }
        // Shop results come back through onVipStatus and refresh this page, while onJsonStatus is
        // ignored.
        VipShopFragment.newInstance(getActivity().getSupportFragmentManager(), renew, containerId, userInfo.userId, new StatusCallback() {
            @Override
            public void onJsonStatus(TYJsonStatusRes res) {}

            @Override
            public void onVipStatus(UserVipStatus status) {
                updateVipStatus(status);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy_vip, container, false);
        bindViews(view, R.string.membercenter);
        initViews(view);
        // Paired with removeObserver in onDestroy, so the listener stays registered until the
        // fragment is destroyed.
        NotificationCenter.observe("VipStatusChanged", vipStatusListener);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        NotificationCenter.removeObserver(vipStatusListener);
    }

    public static void show(FragmentManager manager, int containerId) {
        showWithListener(manager, containerId, null);
    }

    /**
     * The fragment is added only once loginForUser delivers the user info, so the listener is
     * attached after the transaction is already queued.
     */
    public static void showWithListener(final FragmentManager manager, final int containerId, final HideListener listener) {
        RegisterLoginLauncher.INSTANCE.loginForUser(containerId, manager, new ActionCallback<TYUserPublicInfo>() {
            @Override
            public void doAction(TYUserPublicInfo info) {
                // The commit inside addTo is scheduled rather than run at once, so the listener is
                // normally set before onCreateView reaches updateVipStatus.
                addTo(manager, containerId, info).finishListener = listener;
            }
        });
    }

    public static BuyVipFragment addTo(FragmentManager manager, int containerId, TYUserPublicInfo info) {
        BuyVipFragment fragment = new BuyVipFragment();
        fragment.userInfo = info;
        fragment.containerId = containerId;
        // The time stamp makes each tag unique, so repeated opens each get their own back-stack
        // entry for Back to pop.
        String tag = "BuyVipFragment" + System.currentTimeMillis();
        manager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).add(containerId, fragment, tag).addToBackStack(tag).commit();
        return fragment;
    }
}
