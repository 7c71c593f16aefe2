/*
 * Binds a list of ActionItem entries to settings rows. Each row shows the item's title and then
 * either a two-state toggle or a clickable row. A toggle row writes its state back into the item
 * and calls the item's toggle callback. A clickable row runs the item's action. Row 0 also gets a
 * white container: showToggle decides whether tapping it opens an official-account dialog that
 * copies an id to the clipboard, or a profile page in a browser. The hosting fragment is held
 * weakly and used only to start that browser activity. The two toggle drawables are decoded on
 * first use and then shared by all rows.
 */
package app.setting;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.share.SlotInfo;

import com.elrirel.R;

import app.config.MakerHub;

import java.lang.ref.WeakReference;
import java.util.List;

import analytics.AppSetting;

import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.BitmapUtils;

import app.ui.ActionItem;

public class SettingsAdapter extends ArrayAdapter<ActionItem> {

    public final int layoutRes;
    /**
     * Chooses only what the row-0 container does on tap. Whether a toggle is visible depends on
     * each item's isToggle, not on this flag.
     */
    public final boolean showToggle;
    /**
     * Weak, so the adapter does not keep the fragment alive. get() returns null once the fragment
     * has been collected.
     */
    public final WeakReference<Fragment> fragmentRef;

    public SettingsAdapter(Context context, Fragment fragment, boolean showToggle, @NonNull List<ActionItem> objects) {
        super(context, R.layout.setting_itemview, objects);
        this.layoutRes = R.layout.setting_itemview;
        this.showToggle = showToggle;
        fragmentRef = new WeakReference<>(fragment);
    }

    /**
     * Appends the analytics name from AppSetting and a fixed query suffix to the site's base path.
     */
    public String getTwitterUrl(Context context){
        return "https://twitter.com/" + AppSetting.getInstance().getAnalyticsName() + "?s=09";
    }

    public void openTwitter() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getTwitterUrl(getContext())));
        try {
            // The activity is started only when some installed activity can handle the VIEW
            // intent. Any exception is swallowed, including the one raised when fragmentRef.get()
            // returns null, so in that case nothing opens.
            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                fragmentRef.get().startActivity(intent);
            }
        } catch (Exception e) {
            return;
        }
    }


    /**
     * Decoded lazily, at most once each per adapter, then reused for every toggle this adapter
     * draws.
     */
    public BitmapDrawable uncheckedDrawable;
    public BitmapDrawable checkedDrawable;
    /**
     * Picks the background from the button's current checked state, so it must be called after
     * setChecked or after a state change. Otherwise the image and the state disagree.
     */
    public void updateToggleBackground(ToggleButton toggleButton) {
        if (toggleButton.isChecked()) {
            if (checkedDrawable == null) {
                // Target size is 42 by 27 passed through AppUtils.scaleByDensity. The resource is
                // decoded with sampling toward that size, then scaled to fit inside it.
                int width = AppUtils.scaleByDensity(42);
                int height = AppUtils.scaleByDensity(27);
                Bitmap bitmap = BitmapUtils.decodeResourceSampled(R.drawable.toggle_btn_checked, getContext(), width, height);
                bitmap = BitmapUtils.scaleFitInside(bitmap, width, height);
                checkedDrawable = new BitmapDrawable(bitmap);
            }

            toggleButton.setBackgroundDrawable(checkedDrawable);
        } else {
            if (uncheckedDrawable == null) {
                int width = AppUtils.scaleByDensity(42);
                int height = AppUtils.scaleByDensity(27);
                Bitmap bitmap = BitmapUtils.decodeResourceSampled(R.drawable.toggle_btn_unchecked, getContext(), width, height);
                bitmap = BitmapUtils.scaleFitInside(bitmap, width, height);
                uncheckedDrawable = new BitmapDrawable(bitmap);
            }

            toggleButton.setBackgroundDrawable(uncheckedDrawable);
        }
    }

    /**
     * The negative button has an empty listener, so tapping it only closes the dialog. The
     * positive action runs only while MakerHub.getActivity() is non-null.
     */
    public final void showWechatDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.wechat_friends_small);
        builder.setTitle(context.getString(R.string.wechat_official_title));
        builder.setMessage(context.getString(R.string.wechat_official_content));
        builder.setNegativeButton(context.getText(R.string.wechat_official_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        builder.setPositiveButton(context.getText(R.string.wechat_official_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                if (MakerHub.getActivity() != null) {
                    // This uses the adapter's own context rather than the dialog's context
                    // argument.
                    SlotInfo.getInstance(getContext()).onOfficialAccountConfirmed();

                    // copy the official account id to the clipboard, falling back to the default
                    ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    String wpid;
                    try {
                        wpid = AppSetting.getInstance().getString("e_wpid");
                        if (TextUtils.isEmpty(wpid)) {
                            wpid = "示例公众号";
                        }
                    } catch (Exception ex) {
                        wpid = "示例公众号";
                    }
                    // The clip label is null; only the id text is placed on the clipboard.
                    ClipData clipData = ClipData.newPlainText(null, wpid);
                    cm.setPrimaryClip(clipData);
                }

            }
        });
        builder.show();
    }

    /**
     * Inflates a fresh row on every call instead of reusing convertView. All listeners are
     * therefore bound anew to the item at this position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        convertView = View.inflate(getContext(), layoutRes, null);
        FrameLayout wechatContainer = (FrameLayout) convertView.findViewById(R.id.setting_wechat_id);
        ToggleButton toggleButton = (ToggleButton) convertView.findViewById(R.id.mCheckSwithcButton);
        // The toggle starts hidden for every position. It is made visible again below only for
        // items whose isToggle is set.
        if (position == 0) {
            toggleButton.setVisibility(View.INVISIBLE);
        } else {
            toggleButton.setVisibility(View.INVISIBLE);
        }

         // Only position 0 shows the clickable white container. Every other row hides it and makes
         // it non-clickable, so it cannot take taps meant for the row.
         if(!showToggle) {
             if (position == 0) {
                 wechatContainer.setClickable(true);
                 wechatContainer.setVisibility(View.VISIBLE);
                 wechatContainer.setBackgroundColor(Color.WHITE);
                 wechatContainer.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         showWechatDialog(getContext());
                     }
                 });
             } else {
                 wechatContainer.setClickable(false);
                 wechatContainer.setVisibility(View.INVISIBLE);
             }
         }else {
             if (position == 0) {
                 wechatContainer.setClickable(true);
                 wechatContainer.setVisibility(View.VISIBLE);
                 wechatContainer.setBackgroundColor(Color.WHITE);
                 wechatContainer.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         openTwitter();
                     }
                 });
             } else {
                 wechatContainer.setClickable(false);
                 wechatContainer.setVisibility(View.INVISIBLE);
             }
         }


        TextView titleTextView = (TextView) convertView.findViewById(R.id.setting_text_id);

        // Held final so the listeners created below act on this exact item.
        final ActionItem item = getItem(position);

        titleTextView.setText(item.title);

        if (item.isToggle) {
            toggleButton.setVisibility(View.VISIBLE);
            // The checked state is set before the listener is attached, so restoring the item's
            // saved state does not fire onToggle.
            toggleButton.setChecked(item.checked);
            updateToggleBackground(toggleButton);
            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writing the new state back into the item lets the next inflated row for this
                    // position show it.
                    item.checked = isChecked;
                    updateToggleBackground(toggleButton);

                    if (item.onToggle != null) {
                        item.onToggle.doAction(isChecked);
                    }
                }
            });
        } else {
            // A non-toggle row becomes clickable as a whole. Exceptions thrown by its action are
            // logged under the tag SettingArray rather than propagated.
            toggleButton.setVisibility(View.INVISIBLE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (item.action != null) {
                            item.action.run();
                        }
                    } catch (Exception ex) {
                        AppLogger.error("SettingArray", ex);
                    }
                }
            });
        }

        return convertView;
    }
}
