/*
 * Builds and shows the app's dialogs from static methods: reminders, confirm and OK/cancel
 * prompts, a text input, a color picker, two gradient editors and two privacy notices. Most
 * methods first choose a host activity, using the given one while it is alive, else
 * MakerHub.getCurrentActivity(), and throw IllegalStateException when neither can host a window;
 * the two privacy methods catch that and return null instead. Each Dialog built here goes through
 * WindowInsetsHelper.syncDialogBarAppearance before it is shown. The color picker shares the
 * static recentColors list, loaded lazily from AppSetting and saved back after every pick. In the
 * gradient editors, grid edits flow to the seek bar, seek bar changes flow to the preview view,
 * and OK reads the result back from the preview.
 */
package app.picker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.airbnb.lottie.model.content.GradientColor;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.elrirel.R;

import app.callback.ActionCallback;

import java.util.ArrayList;
import java.util.List;

import layout.ae.ui.view.GradientRangeSeekBar;
import layout.ae.ui.view.GradientViewWithStartAndEnd;
import layout.common.recycleview.ExpandStaggeredManager;

import analytics.AppSetting;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import app.async.Predicate;

import app.config.MakerHub;

import app.keyframe.ColorGridAdapter;

import app.ui.WindowInsetsHelper;

import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.ListUtils;
import app.util2.ThreadPools;

import app.dialog.DialogBuilder;

public class DialogHelper {
    /**
     * Log tag used when either privacy dialog catches an exception.
     */
    public static String TAG = "ReminderDialog";
    /**
     * Most-recent-first picked colors, shared by every showColorPicker call; null until the first
     * call loads it from AppSetting.
     */
    public static List<Integer> recentColors;
    /**
     * Swatches offered after the recent colors; any swatch already among those recent colors is
     * skipped so the list has no repeats.
     */
    public static final int[] presetColors = {
    };

    public static Dialog showReminderDialog(Activity context, String title, String content) {
        Activity hostActivity = context;
        // A null, finishing or destroyed activity cannot host a window, so the current activity
        // from MakerHub is tried next; if that one is unusable too, the call fails at once with
        // IllegalStateException.
        if (hostActivity == null || hostActivity.isFinishing() || hostActivity.isDestroyed()) {
            hostActivity =  MakerHub.getCurrentActivity();
            if(hostActivity == null || hostActivity.isFinishing() || hostActivity.isDestroyed()) {
                throw  new IllegalStateException("activity is finishing");
            }
        }

        final Dialog dialog = new Dialog(hostActivity, R.style.CustomDialog);
        dialog.setContentView(R.layout.view_remind_dialog);
        // Tapping the container view dismisses the dialog, in addition to the back key allowed by
        // setCancelable(true).
        View container = dialog.findViewById(R.id.optional_picture_dialog_container);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        TextView titletext = dialog.findViewById(R.id.titletext);
        titletext.setText(title);

        TextView contenttext = dialog.findViewById(R.id.contenttext);
        contenttext.setText(content);


        // Despite the variable name, this is the OK text view; tapping it only dismisses, and
        // nothing is reported to the caller.
        final TextView callback = dialog.findViewById(R.id.oktext);

        callback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setCancelable(true);
        WindowInsetsHelper.syncDialogBarAppearance(dialog);
        dialog.show();

        return dialog;
    }

    /**
     * Shows a ColorPickerDialog fragment seeded with initColor, with custom colors, presets, alpha
     * slider and shades turned on, and passes the chosen color to callback. The pick also moves
     * that color to the front of the recent list and persists it.
     */
    public static void showColorPicker(FragmentActivity context, int initColor, ActionCallback<Integer> callback) {
        FragmentActivity hostActivity = context;
        if (hostActivity == null || hostActivity.isFinishing() || hostActivity.isDestroyed()) {
            hostActivity =  MakerHub.getCurrentActivity();
            if(hostActivity == null || hostActivity.isFinishing() || hostActivity.isDestroyed()) {
                throw  new IllegalStateException("activity is finishing");
            }
        }

        // Loaded at most once per process; a missing stored value gives an empty list, so the
        // preset loop below still runs.
        if (recentColors == null) {
            recentColors = (List<Integer>) AppSetting.getInstance().getObjectValue("k_lastselectedcolors");
            if (recentColors == null) {
                recentColors = new ArrayList<Integer>();
            }
        }
        // Recent colors come first, then presets not already present. Example: recent [R, G, B]
        // with presets [B, Y] gives [R, G, B, Y]. The capacity is only an upper bound.
        List<Integer> colorlist = new ArrayList<>(5 + presetColors.length);
        // Only the first five recent colors are offered, even when the stored list is longer.
        for (int i = 0, c = Math.min(5, recentColors.size()); i < c; i++) {
            colorlist.add(recentColors.get(i));
        }
        for (int i = 0; i < presetColors.length; i++) {
            if (!colorlist.contains(presetColors[i])) {
                colorlist.add(presetColors[i]);
            }
        }
        // The builder takes an int[], so the list is unboxed into an array of the same size and
        // order.
        int[] colors = new int[colorlist.size()];
        int i = 0;
        for (Integer c : colorlist) {
            colors[i] = c;
            i++;
        }
        ColorPickerDialog dialog = ColorPickerDialog.newBuilder()
                .setColor(initColor)
                .setAllowCustom(true)
                .setDialogType(1)
                .setAllowPresets(true)
                .setShowAlphaSlider(true)
                .setShowColorShades(true)
                .setPresets(colors)
                .create();


        // Runs when the user confirms a color. callback runs first, so an exception thrown in it
        // skips the recent-list update below.
        dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
            @Override
            public void onColorSelected(int id, int color) {
                // remember the chosen color as the most recent one
                if(callback != null) {
                    callback.doAction(color);
                }
                // Drops every earlier entry of this color. par is unboxed for ==, so Integer
                // values are compared, not object identity.
                ListUtils.removeIf(recentColors, new Predicate<Boolean, Integer>() {
                    @Override
                    public Boolean Func1(Integer par) {
                        return par == color;
                    }
                });
                // Example: [A, B, C] and picking B gives [B, A, C]; picking D gives [D, A, B, C].
                recentColors.add(0, color);
                // Removes a single tail entry when the insert pushes the size past five, e.g. six
                // entries back down to five.
                if (recentColors.size() > 5) {
                    recentColors.remove(recentColors.size() - 1);
                }
                // Saved under the same key read above, so the order is restored when the list is
                // next loaded.
                AppSetting.getInstance().saveObject("k_lastselectedcolors", recentColors);
            }

            @Override
            public void onDialogDismissed(int arg0) {
            }
        });
        // The picker is a fragment, so it is shown through the host's support FragmentManager,
        // which is why the host must be a FragmentActivity.
        dialog.show(hostActivity.getSupportFragmentManager(), "color-picker-dialog");

    }





    /**
     * Button results of showConfirmDialog. One method runs per button tap, after the dialog has
     * been dismissed; closing by the container or the back key calls neither.
     */
    public interface ConfirmCallback {

        void onConfirm();

        void onCancel();
    }

    /**
     * Resolves four string resources and delegates. context must be non-null here, because
     * getString is called before showConfirmDialog's null fallback.
     */
    public static Dialog showConfirmDialogByRes(Context context, boolean cancelable,
                                            int titleId, int contentId,
                                            int okTxt, int cancelTxt,
                                            final ConfirmCallback callback) {
        return showConfirmDialog(context, cancelable, context.getString(titleId), context.getString(contentId),
                context.getString(okTxt), context.getString(cancelTxt), callback);
    }


    public static Dialog showConfirmDialog(Context context, boolean cancelable,
                                           String title, String content,
                                           String okTxt, String cancelTxt,
                                           final ConfirmCallback callback) {
        // Unlike the other builders, this only replaces a null context; a finishing activity is
        // used as it is.
        Context hostActivity = context;
        if  (hostActivity == null) {
            hostActivity = MakerHub.getCurrentActivity();
        }
        final Dialog dialog = new Dialog(hostActivity, R.style.CustomDialog);
        // The title reaches only Dialog.setTitle; the layout is filled with content and the two
        // button labels.
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.setContentView(R.layout.view_my_confirm_dialog);
        // Dismissing by the container bypasses both ConfirmCallback methods.
        View container = dialog.findViewById(R.id.optional_picture_dialog_container);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView contenttext = dialog.findViewById(R.id.contenttext);
        contenttext.setText(content);


        final TextView positiveButton = dialog.findViewById(R.id.ok_text);
        positiveButton.setText(okTxt);

        final TextView negativeButton = dialog.findViewById(R.id.cancel_text);
        negativeButton.setText(cancelTxt);

        // Each button dismisses first and then notifies. callback is called without a null check,
        // so callers must pass one.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                callback.onConfirm();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                callback.onCancel();
            }
        });

        WindowInsetsHelper.syncDialogBarAppearance(dialog);
        dialog.show();
        return dialog;

    }


    /**
     * Shows a text input dialog and passes the entered text to callback. OK with empty text does
     * nothing, and the cancel button only closes.
     */
    public static Dialog showInputDialog(Activity context, String title, String description, ActionCallback<String> callback) {
        Activity hostActivity = context;
        if (hostActivity == null || hostActivity.isFinishing() || hostActivity.isDestroyed()) {
            hostActivity =  MakerHub.getCurrentActivity();
            if(hostActivity == null || hostActivity.isFinishing() || hostActivity.isDestroyed()) {
                throw  new IllegalStateException("activity is finishing");
            }
        }

        // DialogBuilder wraps the layout; the EditText lookup is kept for the inflated view, while
        // the OK handler looks the field up again through the builder.
        DialogBuilder dlgDigitInput = DialogBuilder.create(hostActivity, R.layout.digit_input_edit_dialog);
        EditText editText = dlgDigitInput.findViewById(R.id.editTextNumberPassword);
        dlgDigitInput.setTitle(title);
        // The dialog is centered, dims the background by half, takes 80% of the width and shows
        // the description in valuedesc. The cancel id is also registered as a dismiss id.
        dlgDigitInput.setGravity(Gravity.CENTER).
                setDimAmount(0.5f).
                setDismissIds(R.id.cancel).
                setWidthRatio(0.8d).
                setText(R.id.valuedesc, description).
                setButtonClick(
                        new DialogBuilder.ButtonClickListener() {

                            @Override
                            public void onClick(View view, DialogBuilder builder) {
                                try {
                                    String content = ((EditText) builder.findViewById(R.id.editTextNumberPassword)).getText().toString();
                                    // Empty input leaves the dialog open and skips callback, so
                                    // the user can keep typing.
                                    if (TextUtils.isEmpty(content)) {
                                        return;
                                    }
                                    if (callback != null) {
                                        callback.doAction(content);
                                    }
                                    // Dismissal comes only after callback returns; if callback
                                    // throws, the error is logged and the dialog stays open.
                                    dlgDigitInput.dismiss();
                                } catch (Exception e) {
                                    AppLogger.error("dialogs", e);
                                }
                            }

                        }, R.id.ok).
                setButtonClick(
                        new DialogBuilder.ButtonClickListener() {

                            @Override
                            public void onClick(View view, DialogBuilder builder) {
                                try {
                                    // Dismiss is wrapped so a failure is logged under "dialogs"
                                    // rather than thrown from the click.
                                    dlgDigitInput.dismiss();
                                } catch (Exception e) {
                                    AppLogger.error("dialogs", e);
                                }
                            }
                        }, R.id.cancel);

        dlgDigitInput.setCancelable(true);
        WindowInsetsHelper.syncDialogBarAppearance(dlgDigitInput);
        dlgDigitInput.show();
        return dlgDigitInput;
    }

    /**
     * Gradient editor using GradientAdapterListener for grid taps. It starts from gradientColor
     * or, when that is null, from white to black, and on OK reports the preview's colors,
     * positions and normalized start and end points to callback.
     */
    public static Dialog showGradientPickerDialog(final FragmentActivity act, GradientColor gradientColor, final PointF start, final PointF end, final GradientApplyCallback callback) {
        FragmentActivity hostActivity = act;
        if (hostActivity == null || hostActivity.isFinishing() || hostActivity.isDestroyed()) {
            hostActivity =  MakerHub.getCurrentActivity();
            if(hostActivity == null || hostActivity.isFinishing() || hostActivity.isDestroyed()) {
                throw  new IllegalStateException("activity is finishing");
            }
        }


        // Built on the same layout as showGradientDialog; the two methods differ only in the
        // adapter setup.
        final Dialog dialog = new Dialog(hostActivity, R.style.CustomDialog);
        dialog.setContentView(R.layout.color_gradual_dialog);
        View container = dialog.findViewById(R.id.dialog_container);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Empty dismiss listener: dismissing from any path does nothing beyond closing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.setCancelable(true);
        WindowInsetsHelper.syncDialogBarAppearance(dialog);
        // Shown before the views are wired; findViewById works once setContentView has run, and
        // every listener is attached later in this same main-thread call.
        dialog.show();
        final ImageButton btnCancel = dialog.findViewById(R.id.btn_cancel);
        final ImageButton btnOK = dialog.findViewById(R.id.btn_ok);
        ImageView imReset = dialog.findViewById(R.id.reset_bt);

        // The given start and end are handed to the preview; OK later reads them back from it, so
        // any change made there is what gets reported.
        GradientViewWithStartAndEnd gradientBody = dialog.findViewById(R.id.gradient_body);

        gradientBody.setNormalizeStart(start);
        gradientBody.setNormalizeEnd(end);

        GradientRangeSeekBar rangeSeekBarCompact = dialog.findViewById(R.id.color_range_seekbar);

        // Only color changes are forwarded: each one redraws the preview with the seek bar's
        // colors and positions.
        rangeSeekBarCompact.setChangeListener(new GradientRangeSeekBar.ChangeListener(){

            @Override
            public void onEnd() {

            }

            @Override
            public void onColorsChanged(int[] origColors, float[] positions) {
                gradientBody.setColors(origColors, positions);
            }

            @Override
            public void onBegin() {

            }
        });
        // 80 dp converted to pixels for the current display and passed to the adapter.
        int bodyPadding = AppUtils.dpToPxWithContext(80, hostActivity);

        RecyclerView recyclerColors = dialog.findViewById(R.id.color_recyclerView);
        // One span with HORIZONTAL orientation lays the color swatches out as a single scrolling
        // row.
        recyclerColors.setLayoutManager(new ExpandStaggeredManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        ColorGridAdapter adapter = new ColorGridAdapter(hostActivity, bodyPadding);
        // The listener keeps the adapter and the RecyclerView so it can append picked colors and
        // scroll to them.
        adapter.setGridListener(new GradientAdapterListener(adapter, recyclerColors));
        // Each change in the grid's list is copied into an int[] in the same order and pushed to
        // the seek bar.
        adapter.setColorsChangedListener(new ColorGridAdapter.ColorsChangedListener() {
            @Override
            public void onColorsChanged(List<Integer> colors) {
                int[] initColors = new int[colors.size()];
                for (int i = 0; i < colors.size(); i++) {
                    initColors[i] = colors.get(i);
                }
                rangeSeekBarCompact.setColorArray(initColors);

            }
        });
        recyclerColors.setAdapter(adapter);
        // Defaults of white at 0 and black at 1; a non-null gradientColor replaces both arrays.
        int[] colors = {Color.WHITE, Color.BLACK};
        float[] positions = {0, 1};
        if (gradientColor != null) {
            colors = gradientColor.getColors();
            positions = gradientColor.getPositions();
        }
        // The seek bar gets colors and positions first. The adapter list is then cleared directly
        // and refilled one color at a time with the flag false.
        rangeSeekBarCompact.setColorData(colors, positions);
        adapter.colorList.clear();
        for (int item : colors) {
            adapter.addColor(item, false);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The result is built from the preview's current colors and positions, not from the
        // adapter list. The dialog closes even when callback is null.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    PointF s = gradientBody.getNormalizeStart();
                    PointF e = gradientBody.getNormalizeEnd();
                    int[] colors = gradientBody.getColorArray();
                    float[] positions = gradientBody.getmColorPosition();
                    GradientColor color = new GradientColor(positions, colors);
                    callback.onApply(color, s,e);
                }
                dialog.dismiss();
            }
        });
        // Reset restores white-to-black, not the gradientColor passed in, and leaves the start and
        // end points unchanged.
        imReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int[] colors = {Color.WHITE, Color.BLACK};
                float[] positions = {0, 1};
                rangeSeekBarCompact.setColorData(colors, positions);
                adapter.colorList.clear();
                for (int item : colors) {
                    adapter.addColor(item, false);
                }
            }
        });
        return dialog;
    }
    /**
     * Receives the edited gradient together with the normalized start and end points read from the
     * preview.
     */
    public interface GradientApplyCallback {
        void onApply(GradientColor color, PointF start, PointF end);

    }

    /**
     * Shows a non-cancelable dialog with a WebView for privacyWebUrl. ok runs agreeAction and no
     * runs cancelAction, each after dismissing, and either action may be null.
     */
    public static Dialog showPrivacyWebDialog(Activity context, final String privacyWebUrl, final  Runnable agreeAction, final  Runnable cancelAction) {
        // Every exception, including the IllegalStateException from the host check, is logged
        // under TAG and turned into a null return, so callers must handle null.
        try {
            Activity hostActivity = context;
            if (hostActivity == null || hostActivity.isFinishing() || hostActivity.isDestroyed()) {
                hostActivity =  MakerHub.getCurrentActivity();
                if(hostActivity == null || hostActivity.isFinishing() || hostActivity.isDestroyed()) {
                    throw  new IllegalStateException("activity is finishing");
                }
            }

            final Dialog dialog = new Dialog(hostActivity, R.style.CustomDialog);
            dialog.setContentView(R.layout.privacy_declaration_template);
            View btnSure = dialog.findViewById(R.id.ok);
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if(agreeAction != null) {
                        agreeAction.run();
                    }
                }
            });
            View btnCancel = dialog.findViewById(R.id.no);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if(cancelAction != null) {
                        cancelAction.run();
                    }
                }
            });
            WebView webView = dialog.findViewById(R.id.webview);
            // Not cancelable, so the back key does nothing; only the two buttons close the dialog.
            dialog.setCancelable(false);
            webView.setVerticalScrollBarEnabled(true);
            webView.setScrollbarFadingEnabled(false);

            WindowInsetsHelper.syncDialogBarAppearance(dialog);
            dialog.show();

            // The URL is loaded one second after show, on the main thread; the WebView reference
            // was captured when the dialog was built.
            ThreadPools.postDelayedOnMain(1000, new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(privacyWebUrl);
                }
            });

            return dialog;
        } catch (Exception e) {
            AppLogger.error(TAG, e);
        }
        return null;
    }

    /**
     * A cancelable confirm dialog labelled with R.string.ok and R.string.cancel. context must be
     * non-null, since getString runs before any fallback.
     */
    public static Dialog showOkCancelDialog(Context context, String title, String desc, ConfirmCallback callback) {
        return showConfirmDialog(context, true, title, desc, context.getString(R.string.ok), context.getString(R.string.cancel), callback);
    }

    /**
     * Same gradient editor as showGradientPickerDialog, except that the adapter runs with
     * alternateMode and grid taps go to ColorAdapterListener.
     */
    public static Dialog showGradientDialog(final FragmentActivity act, GradientColor gradientColor, final PointF start, final PointF end, final GradientApplyCallback callback) {
        FragmentActivity hostActivity = act;
        if (hostActivity == null || hostActivity.isFinishing() || hostActivity.isDestroyed()) {
            hostActivity =  MakerHub.getCurrentActivity();
            if(hostActivity == null || hostActivity.isFinishing() || hostActivity.isDestroyed()) {
                throw  new IllegalStateException("activity is finishing");
            }
        }


        final Dialog dialog = new Dialog(hostActivity, R.style.CustomDialog);
        dialog.setContentView(R.layout.color_gradual_dialog);
        View container = dialog.findViewById(R.id.dialog_container);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.setCancelable(true);
        WindowInsetsHelper.syncDialogBarAppearance(dialog);
        // Shown first and wired afterwards, in the same way as showGradientPickerDialog.
        dialog.show();
        final ImageButton btnCancel = dialog.findViewById(R.id.btn_cancel);
        final ImageButton btnOK = dialog.findViewById(R.id.btn_ok);
        ImageView imReset = dialog.findViewById(R.id.reset_bt);

        // Start and end reach the preview and are read back from it on OK.
        GradientViewWithStartAndEnd gradientBody = dialog.findViewById(R.id.gradient_body);

        gradientBody.setNormalizeStart(start);
        gradientBody.setNormalizeEnd(end);

        GradientRangeSeekBar rangeSeekBarCompact = dialog.findViewById(R.id.color_range_seekbar);

        // Seek bar color changes redraw the preview; begin and end events do nothing.
        rangeSeekBarCompact.setChangeListener(new GradientRangeSeekBar.ChangeListener(){

            @Override
            public void onEnd() {

            }

            @Override
            public void onColorsChanged(int[] origColors, float[] positions) {
                gradientBody.setColors(origColors, positions);
            }

            @Override
            public void onBegin() {

            }
        });
        // 80 dp converted to pixels for the adapter, as in the other gradient editor.
        int bodyPadding = AppUtils.dpToPxWithContext(80, hostActivity);

        RecyclerView recyclerColors = dialog.findViewById(R.id.color_recyclerView);
        recyclerColors.setLayoutManager(new ExpandStaggeredManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        ColorGridAdapter adapter = new ColorGridAdapter(hostActivity, bodyPadding);
        // Set before any colors are added, so every addColor call below already runs in this mode.
        adapter.alternateMode = true;
        adapter.setGridListener(new ColorAdapterListener(adapter, recyclerColors));
        // Grid changes are copied into an int[] and pushed to the seek bar.
        adapter.setColorsChangedListener(new ColorGridAdapter.ColorsChangedListener() {
            @Override
            public void onColorsChanged(List<Integer> colors) {
                int[] initColors = new int[colors.size()];
                for (int i = 0; i < colors.size(); i++) {
                    initColors[i] = colors.get(i);
                }
                rangeSeekBarCompact.setColorArray(initColors);

            }
        });
        recyclerColors.setAdapter(adapter);
        // White at 0 and black at 1 unless gradientColor supplies its own colors and positions.
        int[] colors = {Color.WHITE, Color.BLACK};
        float[] positions = {0, 1};
        if (gradientColor != null) {
            colors = gradientColor.getColors();
            positions = gradientColor.getPositions();
        }
        // The seek bar is seeded first, then the adapter list is cleared and refilled with the
        // flag false.
        rangeSeekBarCompact.setColorData(colors, positions);
        adapter.colorList.clear();
        for (int item : colors) {
            adapter.addColor(item, false);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The result comes from the preview, not from the adapter; the dialog is dismissed whether
        // or not callback is set.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    PointF s = gradientBody.getNormalizeStart();
                    PointF e = gradientBody.getNormalizeEnd();
                    int[] colors = gradientBody.getColorArray();
                    float[] positions = gradientBody.getmColorPosition();
                    GradientColor color = new GradientColor(positions, colors);
                    callback.onApply(color, s,e);
                }
                dialog.dismiss();
            }
        });
        // Reset returns to white-to-black regardless of the starting gradient; the start and end
        // points stay as they are.
        imReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int[] colors = {Color.WHITE, Color.BLACK};
                float[] positions = {0, 1};
                rangeSeekBarCompact.setColorData(colors, positions);
                adapter.colorList.clear();
                for (int item : colors) {
                    adapter.addColor(item, false);
                }
            }
        });
        return dialog;
    }

    /**
     * Shows content in a non-cancelable dialog. ok runs agreeAction and no runs cancelAction after
     * dismissal; any exception is logged and null is returned.
     */
    public static Dialog showPrivacyNoticeDialog(Activity context, CharSequence content, final  Runnable agreeAction, final  Runnable cancelAction) {
        try {
            Activity hostActivity = context;
            if (hostActivity == null || hostActivity.isFinishing() || hostActivity.isDestroyed()) {
                hostActivity =  MakerHub.getCurrentActivity();
                if(hostActivity == null || hostActivity.isFinishing() || hostActivity.isDestroyed()) {
                    throw  new IllegalStateException("activity is finishing");
                }
            }

            final Dialog dialog = new Dialog(hostActivity, R.style.CustomDialog);
            dialog.setContentView(R.layout.privacy_declaration_native);
            TextView label = (dialog.findViewById(R.id.content));
            label.setText(content);
            // LinkMovementMethod makes the clickable spans in content react to taps.
            label.setMovementMethod(LinkMovementMethod.getInstance());
            View btnSure = dialog.findViewById(R.id.ok);
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if(agreeAction != null) {
                        agreeAction.run();
                    }
                }
            });
            View btnCancel = dialog.findViewById(R.id.no);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if(cancelAction != null) {
                        cancelAction.run();
                    }
                }
            });
            // Not cancelable: only the two buttons can close it.
            dialog.setCancelable(false);
            WindowInsetsHelper.syncDialogBarAppearance(dialog);
            dialog.show();
            // The window is sized to wrap its content after show, with a null check because
            // getWindow can return null.
            Window dialogWindow = dialog.getWindow();
            if(dialogWindow != null) {
                dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        } catch (Exception e) {
            AppLogger.error(TAG, e);
        }
        return null;
    }

    /**
     * Like showReminderDialog, but the title view is hidden when title is null or empty; the title
     * is also passed to Dialog.setTitle.
     */
    public static Dialog showTitledRemindDialog(Activity context, String title, String content) {
        Activity hostActivity = context;
        if (hostActivity == null || hostActivity.isFinishing() || hostActivity.isDestroyed()) {
            hostActivity =  MakerHub.getCurrentActivity();
            if(hostActivity == null || hostActivity.isFinishing() || hostActivity.isDestroyed()) {
                throw  new IllegalStateException("activity is finishing");
            }
        }

        final Dialog dialog = new Dialog(hostActivity, R.style.CustomDialog);
        dialog.setTitle(title);
        dialog.setContentView(R.layout.view_remind_dialog);
        View container = dialog.findViewById(R.id.optional_picture_dialog_container);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView titletext = dialog.findViewById(R.id.titletext);
        // For example, a null or empty title hides the view with GONE, so it takes no layout
        // space.
        if(title == null || title.length() < 1) {
            titletext.setVisibility(View.GONE);
        } else {
            titletext.setText(title);
        }

        TextView contenttext = dialog.findViewById(R.id.contenttext);
        contenttext.setText(content);


        // The OK view only dismisses; no result goes back to the caller.
        final TextView callback = dialog.findViewById(R.id.oktext);

        callback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setCancelable(true);
        WindowInsetsHelper.syncDialogBarAppearance(dialog);
        dialog.show();

        return dialog;
    }
}
