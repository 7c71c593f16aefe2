/*
 * Membership shop screen. It fetches the list of membership packages, shows them as buy or upgrade
 * blocks, checks a coupon typed or pasted into an input, and runs a purchase either from the
 * wallet or through the payment UI. newInstance sets fields and commits a fade transaction.
 * onCreateView binds the views, starts the package request under a spinner, and hooks up the
 * coupon input and the paste button. Each coupon edit flows through onCouponChanged, which greys
 * the price blocks, asks the server about the code, and repaints the blocks only when the coupon
 * store accepts the reply. A successful purchase reports the new status to the listener and pops
 * the back stack.
 */
package app.apprentice;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elrirel.R;
import com.elrirel.analytics.ProductAnalytics;
import com.elrirel.data.MyHttpReturnValue;
import com.elrirel.data.TYJsonStatusRes;

import app.base.MeTabFragment;
import app.catalog.DownloadCallback;
import app.catalog.PaymentUiProvider;
import app.config.MakerHub;
import app.picker.DialogHelper;
import app.picker.LoadingDialog;
import app.ui.ClipboardHelper;
import app.ui.ToastUtils;
import app.ui.language.LanguageUtils;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.ThreadPools;
import app.util2.TimeFormats;

import app.callback.ActionCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import layout.user.BuyVipBlockUI;
import layout.user.UpgradeVipBlockUI;
import layout.user.UserVipStatus;
import layout.user.goods.VipUpgrade;
import layout.user.goods.VipUpgradeResponse;

public class VipShopFragment extends MeTabFragment {

    public VipShopFragment(){
        super("VIP Shop");
    }

    /**
     * Set while onCouponChanged rewrites the input itself, so the text watcher does not treat that
     * rewrite as a new edit.
     */
    public boolean ignoringCouponChange;
    public LoadingDialog loadingDialog;//先转圈获取升级列表
    public EditText couponInput;

    public TextView expireText;
    public StatusCallback listener;
    public String payFrom;



    /**
     * Server reply with the packages and the remaining days. It stays null until the request in
     * onCreateView succeeds, and renderVipOptions returns early while it is null.
     */
    public VipUpgradeResponse upgradeResponse;

    /**
     * One id per fragment instance, attached to every analytics event of this visit, so the entry,
     * selection and payment events share it.
     */
    public final String analyticsId = ProductAnalytics.newUuid();

    public LinearLayout vipContainer;
    public TextView balanceText;
    public int containerId;
    /**
     * Holds the coupon request state. begin hands out a sequence number, and complete, given that
     * same number, returns whether the reply should be applied. getResult supplies the promote
     * code and the starting price state of new blocks.
     */
    public final RequestToken couponStore = new RequestToken();

    /**
     * Holds the raw text from the watcher until onCouponChanged replaces it with the parsed code,
     * or with an empty string when parsing fails.
     */
    public String couponCode = "";

    /**
     * Blocks kept so updateBlockStates can repaint their prices. Only the list that matches
     * buyMode is walked.
     */
    public List<BuyVipBlockUI> buyBlocks = new ArrayList<>();
    public List<UpgradeVipBlockUI> upgradeBlocks = new ArrayList<>();
    /**
     * The buyMode passed here is only a starting value, because showExpiry switches it to true
     * when the account has no remaining days.
     */
    public static VipShopFragment newInstance(FragmentManager fragmentManager, boolean buyMode
            ,int containerId,String payFrom
            , StatusCallback listener) {
        VipShopFragment vipShopFragment = new VipShopFragment();
        vipShopFragment.listener = listener;
        vipShopFragment.payFrom = payFrom;
        vipShopFragment.containerId = containerId;
        vipShopFragment.buyMode = buyMode;
        String tag = "VipShopFragment"+System.currentTimeMillis();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out).add(containerId,vipShopFragment,tag).addToBackStack(tag).commit();
        return vipShopFragment;
    }

    /**
     * enable tells each block whether a valid coupon is in effect. New blocks get whether the
     * store holds a result, and the coupon callbacks pass the server's verdict.
     */
    public final void updateBlockStates(boolean enable){
        if (buyMode){
            for (BuyVipBlockUI blockUI:buyBlocks){
                blockUI.updatePrice(enable);
            }

        }else{
            for (UpgradeVipBlockUI blockUI:upgradeBlocks){
                blockUI.updatePrice(enable);
            }
        }

    }

    /**
     * percentage comes from the block's callback and is used directly as the price, with negatives
     * clamped to 0. A price of 0 skips the payment UI and buys from the wallet. Example: -5
     * becomes 0 and goes to purchaseWithWallet, while 30 goes to startPayment with price 30.
     */
    public void startPurchase(VipUpgrade upgrade,final int percentage){
        if (upgrade == null){
            Toast.makeText(getContext(),R.string.selectvipgoodsfirst,Toast.LENGTH_SHORT).show();
            return;
        }
        ProductAnalytics.trackPayment("pay_start",analyticsId,"vip",upgrade.resId,null);
        long price = percentage;
        if (price < 0){
            price = 0;
        }
        if (0 == price){
            purchaseWithWallet(upgrade);

        }else{
            // Extra fields sent with the payment: the mode, and the promote code, which is an
            // empty string when the store holds no result.
            List<Pair<String,String>> others = new ArrayList<>();
            others.add(new Pair<>("mode",buyMode?"buy":"upgrade"));
            others.add(new Pair<>("promote",getPromoteCode()));

            PaymentUiProvider paymentUiProvider = (PaymentUiProvider)MakerHub.getApplication();
            paymentUiProvider.providePaymentUI().startPayment(getActivity().getSupportFragmentManager(), containerId,payFrom,price,"vip"
                    ,upgrade.resId,upgrade.name,others,new DownloadCallback() {
                @Override
                public void onComplete(boolean success) {
                    ProductAnalytics.trackPayment("pay_result",analyticsId
                            , "vip",upgrade.resId,success? "sdk_success":"sdk_unsuccessful");
                    // After a successful payment the status is queried again. The listener
                    // receives it before the remind dialog appears and this screen is popped.
                    if (success) {
                        final LoadingDialog loadingDialog = new LoadingDialog(getContext());
                        loadingDialog.setMode(LoadingDialog.MODE_SPINNER);
                        loadingDialog.show();
                        //查询更新后的显示
                        UserDataLayer.queryGoodsStatus("membershipverifyid",true,new UserDataLayer.ResultCallback<MyHttpReturnValue<UserVipStatus>>() {
                            @Override
                            public void onSuccess(MyHttpReturnValue<UserVipStatus> value) {
                                loadingDialog.dismiss();
                                if (listener != null) {
                                    listener.onVipStatus(value.value);
                                }

                                DialogHelper.showTitledRemindDialog(getActivity(), null,getString(R.string.succeedbuy));
                                getActivity().getSupportFragmentManager().popBackStack();
                            }

                            @Override
                            public void onError(TYJsonStatusRes res) {
                                loadingDialog.dismiss();
                                String errStr = getString(R.string.failedtobuy) + "," + res.toString();
                                if (listener != null) {
                                    listener.onJsonStatus(res);
                                }
                                Toast.makeText(getContext(), errStr, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        Toast.makeText(getContext(), R.string.oderfailedtobuy, Toast.LENGTH_SHORT).show();
                    }
                }
            });


        }

    }

    /**
     * When chosen, the block calls back with a percentage, which goes through onVipSelected into
     * startPurchase. The block is registered in buyBlocks so later coupon results repaint it.
     */
    public  View createBuyBlock(final VipUpgrade upgrade){
        BuyVipBlockUI buyVipBlockUI = new BuyVipBlockUI(getContext(), upgrade, upgradeResponse
        , new ActionCallback<Integer>() {
            @Override
            public void doAction(Integer percentage) {
                //开始购买
                onVipSelected(upgrade,percentage);
            }
        });
        buyBlocks.add(buyVipBlockUI);
        // A block created after a coupon result is stored starts with its price state matching
        // that result. Otherwise it starts greyed.
        buyVipBlockUI.updatePrice(couponStore.getResult() != null);
        return buyVipBlockUI;
    }

    public  View createUpgradeBlock(final VipUpgrade upgrade) {
        UpgradeVipBlockUI upgradeVipBlockUI = new UpgradeVipBlockUI(getContext(), upgrade, upgradeResponse
        ,new ActionCallback<Integer>() {
            @Override
            public void doAction(Integer percentage) {
                //开始购买
                onVipSelected(upgrade,percentage);
            }
        });
        upgradeBlocks.add(upgradeVipBlockUI);
        upgradeVipBlockUI.updatePrice(couponStore.getResult() != null);
        return upgradeVipBlockUI;
    }


    /**
     * Never returns null, so the payment extras and buyGoods always get a string.
     */
    public final String getPromoteCode() {
        String result = couponStore.getResult();
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * expire is a count of remaining days. Below 1, the account counts as having no membership and
     * the screen is forced into buy mode. Otherwise the end date is now plus that many days.
     * Example: 30 days adds 30 × 24 × 3600000 = 2,592,000,000 ms. The cast to long before
     * multiplying keeps this from overflowing int.
     */
    public void showExpiry(int expire) {

        if (expire < 1) {
            //表示没有购买会员
            expireText.setText(R.string.gplay_vip_expired);
            buyMode = true;
        } else {
            Date date = new Date();
            date.setTime(date.getTime() + ((long) expire) * 24 * 3600000);
            String dateStr = getString(R.string.gplay_vip_expiretime) + TimeFormats.formatDate(date);
            expireText.setText(dateStr);
        }
    }


    public ImageView adImage;
    public void bindHeaderViews(View view){

        adImage = view.findViewById(R.id.imageView11);
        if (LanguageUtils.isChineseContext(getContext())){
            adImage.setImageResource(R.drawable.buy_vip_ad_zh);
        }else{
            adImage.setImageResource(R.drawable.buy_vip_ad_en);
        }

        expireText = view.findViewById(R.id.textView25);
        vipContainer = view.findViewById(R.id.vip_container);
        balanceText = view.findViewById(R.id.usebalance);
    }


    /**
     * showExpiry runs first because it may set buyMode, and buyMode decides both the filtering and
     * the block type below.
     */
    public void renderVipOptions(){
        if (upgradeResponse == null){return;}
            showExpiry(upgradeResponse.expiredDays);

            // set the vip goods ui for upgrading or buying
            vipContainer.removeAllViews();
            if (upgradeResponse.upgrades != null && upgradeResponse.upgrades.size() > 0) {
                for (VipUpgrade vipUpgrade : upgradeResponse.upgrades) {
                    if (!buyMode) {
                        if (vipUpgrade.isMonthVip()) {
                            //月费会员 不能升级
                            continue;
                        }
                        // In upgrade mode, month packages are skipped, and so is any package whose
                        // added days do not exceed the days left. With 90 days left, a 90-day
                        // package is skipped and a 365-day one is shown.
                        if (vipUpgrade.getExpandDays() <= upgradeResponse.expiredDays) {
                            AppLogger.info("VipShop", "当前过期时间:%d,大于要升级的天数:%d", upgradeResponse.expiredDays, vipUpgrade.getExpandDays());
                            //不可升级
                            continue;
                        }
                    }
                    // 添加到显示界面
                    View vipitem = null;
                    if (buyMode) {
                        vipitem = createBuyBlock(vipUpgrade);
                    } else {
                        vipitem = createUpgradeBlock(vipUpgrade);
                    }
                    vipContainer.addView(vipitem);
                }
            }

    }


    /**
     * Here a coupon counts as valid when parseCode returns a non-null code. The server check is
     * separate, in onCouponChanged.
     */
    public boolean isValidCoupon(String couponStr){
        return CodeUtils.parseCode(couponStr) != null;
    }
    /**
     * Buys directly with the current promote code and mode, behind a spinner. On success the
     * listener gets the new status and the screen is popped. On failure the listener is informed
     * and the error text is shown.
     */
    public void purchaseWithWallet(VipUpgrade upgrade){
        ProductAnalytics.trackPayment("pay_result",analyticsId
                , "vip",upgrade.resId,"wallet_requested");
        final LoadingDialog loadingDialog = new LoadingDialog(getContext());
        loadingDialog.setMode(LoadingDialog.MODE_SPINNER);
        loadingDialog.show();
        UserDataLayer.buyGoods(upgrade.resId, "membershipverifyid", getPromoteCode(), buyMode
                , new UserDataLayer.ResultCallback<MyHttpReturnValue<UserVipStatus>>() {
                    @Override
                    public void onSuccess(MyHttpReturnValue<UserVipStatus> value) {
                        loadingDialog.dismiss();
                        if (listener != null) {
                            listener.onVipStatus(value.value);
                        }
                        ToastUtils.showShortToast(getContext(),R.string.succeedbuy);
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    @Override
                    public void onError(TYJsonStatusRes res) {
                        loadingDialog.dismiss();
                        String errStr = getString(R.string.failedtobuy) + "," + res.toString();
                        if (listener != null) {
                            listener.onJsonStatus(res);
                        }
                        Toast.makeText(getContext(), errStr, Toast.LENGTH_LONG).show();
                    }

                });
    }



    public boolean buyMode;


    /**
     * When the parsed code differs from the typed text and isValidCode also passes, the input is
     * rewritten to the parsed code with the cursor at its end. The ignore flag around setText
     * keeps the watcher from re-entering this method.
     */
    public void onCouponChanged(){
        String newCoupon = CodeUtils.parseCode(couponCode);
        if (newCoupon != null && CodeUtils.isValidCode(couponCode) && !TextUtils.equals(newCoupon,couponCode)){
            ignoringCouponChange = true;
            couponInput.setText(newCoupon);
            couponInput.setSelection(newCoupon.length());
            ignoringCouponChange = false;
        }
        couponCode = newCoupon == null ? "" : newCoupon;
        AppLogger.info("VipShop","onCouponChanged,%s",couponCode);
        final String code = newCoupon;
        // begin runs before the null check, so even an unparsable code is registered with the
        // store and the prices are greyed. Only a parsed code is sent to the server.
        final long sequence = couponStore.begin(code);
        updateBlockStates(false);//初始置灰价格
        if (code == null){ return; }
        UserDataLayer.validateVipCoupon(code, new UserDataLayer.ResultCallback<MyHttpReturnValue<Boolean>>() {
            @Override
            public void onSuccess(MyHttpReturnValue<Boolean> value) {
                boolean valid = false;
                // Only an ok reply whose value is exactly TRUE counts as valid. A null reply, a
                // non-ok status or a null value all count as invalid.
                if (value != null && value.isOk() && Boolean.TRUE.equals(value.value)){
                    valid = true;
                }
                // The sequence and code captured at request time are handed to complete, and the
                // blocks are repainted only when it returns true.
                if (getCouponStore(VipShopFragment.this).complete(sequence,code,valid)){
                    updateBlocksOf(VipShopFragment.this,valid);
                }
            }

            @Override
            public void onError(TYJsonStatusRes res) {
                //认为是无效的
                if (getCouponStore(VipShopFragment.this).complete(sequence,code,false)){
                    updateBlocksOf(VipShopFragment.this,false);
                }
            }
        });
    }


    /**
     * Static accessors that take the fragment explicitly. The watcher and the coupon callbacks
     * reach the fields through them.
     */
    public static boolean isIgnoringCoupon(VipShopFragment that) {
        return that.ignoringCouponChange;
    }

    public static RequestToken getCouponStore(VipShopFragment that) {
        return that.couponStore;
    }

    public static void updateBlocksOf(VipShopFragment that, boolean isValidCoupon) {
        that.updateBlockStates(isValidCoupon);
    }

    public static String getAnalyticsId(VipShopFragment that) {
        return that.analyticsId;
    }

    /**
     * Reads the clipboard and fills the input. Text equal to the current code is set again, empty
     * text only warns, text that does not parse warns as invalid, and parsable text is stored as
     * the parsed code and written to the input, which fires the watcher. showToast is false for
     * the automatic paste on focus or resume, so those stay silent. Any exception is logged.
     */
    public void pasteCoupon(boolean showToast){
        //1。先尝试加入到优惠券输入框中
        try {
            String curCouponObj = ClipboardHelper.getClipboardText(getContext());
            if (TextUtils.equals(curCouponObj,couponCode)){
                AppLogger.info("VipShop","same coupon");
                couponInput.setText(couponCode);
            }else if (TextUtils.isEmpty(curCouponObj)){
                if (showToast) {
                    ToastUtils.showShortToast(getContext(), R.string.copycouponfirst);
                }
                AppLogger.info("VipShop","coupon str is empty");
            }else{
                if (!isValidCoupon(curCouponObj)){
                    if (showToast) {
                        ToastUtils.showShortToast(getContext(), R.string.invalidcoupon);
                    }
                    AppLogger.info("VipShop","invalid coupon");
                }else{
                    couponCode = CodeUtils.parseCode(curCouponObj);
                    AppLogger.info("VipShop","curCouponStr:%s",couponCode);
                    couponInput.setText(couponCode);
                }
            }
        }catch (Exception err){
            AppLogger.info("VipShop","onPasteCoupone fail");
            AppLogger.error("VipShop",err);
        }
    }

    /**
     * Logs the selection under this visit's analytics id before the purchase starts.
     */
    public void onVipSelected(VipUpgrade vipUpgrade,int percentage){
        ProductAnalytics.trackPayment("vip_select",analyticsId
                , "vip",vipUpgrade.resId,null);
        startPurchase(vipUpgrade,percentage);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_vip_shop, container, false);
        // The base binding runs before the header views and the coupon input are looked up.
        bindViews(layout,null);
        ProductAnalytics.trackOperation("vip_entry",analyticsId);
        bindHeaderViews(layout);
        couponInput = layout.findViewById(R.id.editTextTextPersonName2);
        couponInput.setSelectAllOnFocus(true);
        couponInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!isIgnoringCoupon(VipShopFragment.this)) {
                    couponCode = editable.toString();
                    onCouponChanged();
                }
            }
        });

        layout.findViewById(R.id.textView248).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pasteCoupon(true);
            }
        });

        // The spinner stays until the package request returns, whether it succeeds or fails.
        // Rendering is skipped when getContext is null, though the reply is still kept in
        // upgradeResponse.
        loadingDialog = new LoadingDialog(getContext());
        loadingDialog.setMode(LoadingDialog.MODE_SPINNER);
        loadingDialog.show();

        UserDataLayer.fetchVipUpgradeList(new UserDataLayer.ResultCallback<MyHttpReturnValue<VipUpgradeResponse>>() {
            @Override
            public void onSuccess(MyHttpReturnValue<VipUpgradeResponse> value) {
                upgradeResponse = value.value;
                if (getContext() != null) {
                    renderVipOptions();
                }
                ProductAnalytics.trackOperation("vip_packages",analyticsId);
                loadingDialog.dismiss();
            }

            @Override
            public void onError(TYJsonStatusRes res) {
                Context context = getContext();
                if (context != null) {
                    Toast.makeText(context, getString(R.string.failedtogetvipgoods) + res.toString(), Toast.LENGTH_SHORT).show();
                }
                loadingDialog.dismiss();
            }
        });


        couponInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                AppLogger.info("VipShop","coupon has focus:%s",hasFocus);
                if (hasFocus){
                    // Pastes silently 100 ms after the input gains focus, so focusing the input
                    // pulls a coupon from the clipboard.
                    ThreadPools.postOnMainWithDelay(new Runnable() {
                        @Override
                        public void run() {
                            pasteCoupon(false);
                        }
                    },100);
                }
            }
        });
        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Because focus is cleared on pause, the focus request in onResume is a real focus change
        // and fires the listener again.
        couponInput.clearFocus();
        AppLogger.info("VipShop","onpause");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppUtils.isQOrLater()){
            // focusing triggers the paste through the focus listener
            couponInput.requestFocus();
        }else {
            pasteCoupon(false);
        }

        AppLogger.info("VipShop","onresume");
    }


}
