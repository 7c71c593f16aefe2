/*
 * Builds a scrollable settings panel that edits one ImageLayer's ribbon settings, which
 * RibbonStore keeps as a RibbonConfig and can also read back as a JSON string. Most control
 * listeners load a copy of the config, change it, store it, and push a UserAction onto the shared
 * MyUndoManager that holds the JSON from before and after the change. refresh then writes the
 * stored config back into the controls with the updating flag set, so those writes do not loop
 * back into the listeners. Media is chosen through ImagePicker, loaded on a background pool and
 * applied on the UI thread. Those steps are guarded by lastRequestId and by a recheck of the
 * layer's JSON and clip. isCurrent gates edits on the panel still being alive and its layer still
 * being selected in the same composition and undo manager.
 */
package layout.ae.ui.motionpath;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.elrirel.R;
import com.elrirel.data.maker_entity.ItemIsStringOrVideo;
import com.elrirel.utils.UserAction;
import com.elrirel.utils.undos.MyUndoManager;

import app.animation.timeline.LayerClip;

import app.resource.ResourceManagers;
import app.resource.RibbonToggleButton;
import app.resource.RibbonMaterialsDialog;
import app.resource.ZoomScale;

import callbacks.EditorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ae.melvinor.ResourceHolder;
import ae.melvinor.ResourceManager;

import ribbon.RibbonConfig;
import ribbon.RibbonStore;

import app.util2.ThreadPools;

import app.album.ImagePicker;

import layout.ae.ui.view.TimeLineHost;

/**
 * Bottom settings panel for ribbon layers: media, spatial mode, speed, height,
 * direction, loop and border options, with undo support.
 */
public final class RibbonScrollPanel extends ScrollView implements ViewStack.Screen, TimeLineHost {
    /**
     * The one layer this panel edits; every RibbonStore read and write in this class goes through
     * it, and undo actions capture it as their target.
     */
    public final ImageLayer layer;
    /**
     * The composition and undo manager are captured once so isCurrent can tell when the host has
     * since moved to a different composition or undo manager.
     */
    public final LottieComposition composition;
    public final EditorView host;
    public final MyUndoManager undoManager;
    public final LinearLayout content;
    public final CompoundButton enableSwitch;
    public final CompoundButton spatialCheck;
    public final TextView chooseButton;
    public final TextView heightLabel;
    public final TextView speedLabel;
    public final SeekBar heightBar;
    public final SeekBar speedBar;
    public final CompoundButton forwardCheck;
    public final CompoundButton reverseCheck;
    public final CompoundButton loopCheck;
    public final TextView moreButton;
    public final LinearLayout detailsPanel;
    public final CompoundButton noBorderButton;
    public final CompoundButton borderButton;
    public final TextView mediaHint;
    /**
     * Fixed for the panel's life: true only when the layer already has stored ribbon JSON whose
     * config lists no resource ids. Such layers never get default media from fillDefaultMedia, and
     * their border buttons stay disabled.
     */
    public final boolean legacy;
    public final int accentColor;
    /**
     * Set only inside refresh. Listener callbacks fired by its programmatic setChecked and
     * setProgress calls see it and return early instead of writing data or recording undo.
     */
    public boolean updating;
    /**
     * True from the start of buildMedia until resetBuildingState. It blocks openChooser and
     * pickMedia, and it keeps refresh from replacing the "building" text on the choose button.
     */
    public boolean building;
    public boolean destroyed;
    /**
     * Incremented for each picker request and in onDestroy. Async callbacks compare the id they
     * captured, so only the newest request still on a live panel can apply.
     */
    public long lastRequestId;
    /**
     * While a seek bar drag is in progress, pathBeforeDrag holds the JSON from drag start, so
     * finishTracking can record the whole drag as one undo step.
     */
    public boolean tracking;
    public String pathBeforeDrag;
    /**
     * Kept so a newer chooser or onDestroy can dismiss the dialog that is showing.
     */
    public RibbonMaterialsDialog currentDialog;

    /**
     * Builds the panel and pushes it onto the host's settings stack, which then drives onResume,
     * setActive and onDestroy.
     */
    public static void open(final Context context, final ImageLayer audioImageLayer, final EditorView host) {
        final RibbonScrollPanel panel = new RibbonScrollPanel(context, audioImageLayer, host);
        host.getSettings().push(panel);
    }

    public RibbonScrollPanel(final Context context, final ImageLayer audioImageLayer, final EditorView host) {
        super(context);
        this.layer = audioImageLayer;
        this.host = host;
        composition = host.getComposition();
        undoManager = host.getUndoManager();
        // Evaluated before any control exists, so later edits in this session cannot change
        // whether the layer counts as legacy.
        legacy = RibbonStore.readJson(audioImageLayer) != null && RibbonStore.loadConfig(audioImageLayer).resourceIds.length == 0;
        accentColor = context.getResources().getColor(R.color.colorCoutom);
        setBackgroundColor(context.getResources().getColor(R.color.blockcolor));
        setVerticalScrollBarEnabled(false);
        setFillViewport(true);

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), 0, dp(16), dp(8));
        addView(content);

        final LinearLayout header = addRow(content);
        final TextView back = addText("‹", 28, 0xffffffff);
        back.setContentDescription(context.getString(R.string.ribbon_back));
        back.setGravity(Gravity.CENTER);
        back.setBackground(createRipple(0xff303136));
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // popIfTop removes this panel only when it is the top screen, so a stale click cannot pop
        // some other screen.
        back.setOnClickListener(v -> host.getSettings().popIfTop(RibbonScrollPanel.this));

        final TextView title = addText(context.getString(R.string.ribbon_title), 17, 0xffffffff);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setPadding(dp(12), 0, 0, 0);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));

        // Declared as CompoundButton but built as a Switch; the casts below reach the Switch-only
        // thumb and track tint setters.
        enableSwitch = new Switch(context);
        ((Switch) enableSwitch).setContentDescription(context.getString(R.string.ribbon_enabled));
        ((Switch) enableSwitch).setThumbTintList(createTintList(0xffffffff, 0xffb8b9c2));
        ((Switch) enableSwitch).setTrackTintList(createTintList(accentColor, 0xff666871));
        enableSwitch.setMinHeight(dp(48));
        enableSwitch.setMinWidth(dp(48));
        header.addView(enableSwitch);

        final LinearLayout mediaRow = addRow(content);
        chooseButton = createButton(mediaRow, R.string.ribbon_choose);
        chooseButton.setOnClickListener(v -> openChooser());

        final LinearLayout toggles = addRow(content);
        spatialCheck = addCheckBox(toggles, R.string.ribbon_spatial);
        spatialCheck.setContentDescription(context.getString(R.string.ribbon_spatial));
        final TextView editXyz = createButton(toggles, R.string.ribbon_edit_xyz);
        editXyz.setOnClickListener(v -> {
            // A pending drag is committed as an undo step before the panel leaves the stack.
            finishTracking();
            host.getSettings().popIfTop(RibbonScrollPanel.this);
        });
        final TextView spatialHint = addText(context.getString(R.string.ribbon_spatial_hint), 12, 0xffb8b9c2);
        spatialHint.setPadding(0, dp(4), 0, 0);
        content.addView(spatialHint);

        // Listeners are attached before the final refresh; during that refresh updating is true,
        // so setting the initial state writes nothing.
        spatialCheck.setOnCheckedChangeListener((button, checked) -> RibbonScrollPanel.this.onSpatialChanged(checked));

        final LinearLayout speed = addRow(content);
        speedLabel = addLabel(speed, R.string.ribbon_speed);
        // Speed progress runs 0 to 400 and ZoomScale maps it to a speed magnitude; the sign comes
        // from the direction buttons, not from this bar.
        speedBar = addSeekBar(speed, 400, R.string.ribbon_speed);

        final LinearLayout height = addRow(content);
        heightLabel = addLabel(height, R.string.ribbon_height);
        // Height progress 0 to 199 maps to 0.01 to 2.00; see onProgressChanged.
        heightBar = addSeekBar(height, 199, R.string.ribbon_height);

        final LinearLayout directionRow = addRow(content);
        final LinearLayout directionGroup = new LinearLayout(context);
        directionGroup.setBackground(createBackground(0xff303136));
        directionGroup.setPadding(dp(3), dp(3), dp(3), dp(3));
        LinearLayout.LayoutParams group = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
        group.setMarginEnd(dp(8));
        directionRow.addView(directionGroup, group);
        forwardCheck = addCheckBox(directionGroup, R.string.ribbon_forward);
        reverseCheck = addCheckBox(directionGroup, R.string.ribbon_reverse);
        // addCheckBox gives every box an 8dp end margin; it is cleared here so the two direction
        // tiles sit flush inside their shared rounded group.
        for (CompoundButton direction : new CompoundButton[]{forwardCheck, reverseCheck}) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) direction.getLayoutParams();
            params.setMarginEnd(0);
        }
        loopCheck = addCheckBox(directionRow, R.string.ribbon_loop);
        moreButton = addText(context.getString(R.string.ribbon_more), 13, 0xffb8b9c2);
        moreButton.setGravity(Gravity.CENTER);
        moreButton.setBackground(createRipple(0xff303136));
        directionRow.addView(moreButton, new LinearLayout.LayoutParams(0, dp(48), 1));

        detailsPanel = new LinearLayout(context);
        detailsPanel.setOrientation(LinearLayout.VERTICAL);
        detailsPanel.setPadding(dp(12), dp(4), dp(12), dp(12));
        detailsPanel.setBackground(createBackground(0xff303136));
        content.addView(detailsPanel);
        detailsPanel.setVisibility(GONE);

        moreButton.setOnClickListener(v -> {
            // Clicking the button flips the details panel and its label between more and less.
            final boolean opening = detailsPanel.getVisibility() != VISIBLE;
            detailsPanel.setVisibility(opening ? VISIBLE : GONE);
            moreButton.setText(opening ? R.string.ribbon_less : R.string.ribbon_more);
            // Scrolling is posted so it runs after the new visibility has been laid out, when
            // detailsPanel.getTop is valid. The destroyed check skips it if the panel was torn
            // down first.
            post(() -> {
                if (!destroyed) {
                    smoothScrollTo(0, opening ? detailsPanel.getTop() : 0);
                }
            });
        });

        final TextView borderTitle = addText(context.getString(R.string.ribbon_border_title), 13, 0xffffffff);
        borderTitle.setPadding(0, dp(8), 0, 0);
        detailsPanel.addView(borderTitle);
        final LinearLayout borderRow = addRow(detailsPanel);
        noBorderButton = createBorderButton(borderRow, false, R.string.ribbon_no_border);
        borderButton = createBorderButton(borderRow, true, R.string.ribbon_border);

        // The two border buttons act like a radio pair: checking one stores clipToBounds, and
        // unchecking triggers a refresh that rechecks whichever side matches the stored value.
        noBorderButton.setOnCheckedChangeListener((button, checked) -> RibbonScrollPanel.this.onBorderChanged(false, checked));
        borderButton.setOnCheckedChangeListener((button, checked) -> RibbonScrollPanel.this.onBorderChanged(true, checked));
        mediaHint = addText(context.getString(R.string.ribbon_media_hint), 12, 0xffb8b9c2);
        mediaHint.setPadding(0, dp(8), 0, 0);
        mediaHint.setLineSpacing(dp(4), 1f);
        detailsPanel.addView(mediaHint);
        final TextView hint = addText(context.getString(R.string.ribbon_hint), 12, 0xffb8b9c2);
        hint.setPadding(0, dp(8), 0, 0);
        hint.setLineSpacing(dp(4), 1f);
        detailsPanel.addView(hint);

        enableSwitch.setOnCheckedChangeListener((button, checked) -> RibbonScrollPanel.this.onRibbonToggled(checked));

        // The loop box writes config.enabled, and refresh reads the same field back into it.
        loopCheck.setOnCheckedChangeListener((button, checked) -> updateData(config -> config.enabled = checked));

        // Forward and reverse behave like a radio pair on the sign of config.speed. Checking one
        // rewrites the sign, and updateData's refresh then unchecks the other. Unchecking directly
        // only refreshes, which re-selects the side that matches the stored speed.
        forwardCheck.setOnCheckedChangeListener((button, checked) -> {
            if (updating) {
                return;
            }
            if (checked) {
                // For example, a stored speed of -3 becomes 3 here, and refresh then shows forward
                // checked and reverse unchecked.
                updateData(config -> config.speed = Math.abs(config.speed));
            } else {
                refresh();
            }
        });
        reverseCheck.setOnCheckedChangeListener((button, checked) -> {
            if (updating) {
                return;
            }
            if (checked) {
                updateData(config -> config.speed = -Math.abs(config.speed));
            } else {
                refresh();
            }
        });

        // The height and speed bars share one listener implementation, and the flag selects which
        // field it writes.
        bindSeekBar(heightBar, true);
        bindSeekBar(speedBar, false);

        // Pulls the stored config into every control once construction has finished.
        refresh();
    }

    /**
     * Adds a full-width, vertically centred horizontal row 8dp below the previous child of the
     * parent.
     */
    public LinearLayout addRow(final LinearLayout parent) {
        final LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        parent.addView(row, params);
        return row;
    }

    /**
     * Adds a 48dp-high bold button with a ripple that shares the row's width by weight 1.
     */
    public TextView createButton(final LinearLayout parent, final int label) {
        final TextView button = addText(getContext().getString(label), 14, 0xffffffff);
        button.setTypeface(null, android.graphics.Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setBackground(createRipple(0xffb43c2c));
        parent.addView(button, new LinearLayout.LayoutParams(0, dp(48), 1));
        return button;
    }

    /**
     * Removing the button drawable turns the CheckBox into a text-only tile. Its checked state
     * shows through the state-list background and the checked text colour of the tint list.
     */
    public CompoundButton addCheckBox(final LinearLayout parent, final int label) {
        final CheckBox box = new CheckBox(getContext());
        box.setText(label);
        box.setTextSize(13);
        box.setButtonDrawable(null);
        box.setPadding(0, 0, 0, 0);
        box.setGravity(Gravity.CENTER);
        box.setTextColor(createTintList(0xffffffff, 0xffb8b9c2));
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_checked}, createBackground(0xff704036));
        background.addState(new int[0], createBackground(0xff303136));
        box.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30ffffff), background, createBackground(0xffffffff)));
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
        params.setMarginEnd(dp(8));
        parent.addView(box, params);
        return box;
    }

    /**
     * Border tiles are 96dp tall; only the no-border tile (border false) gets an end margin, since
     * it sits first in the row.
     */
    public CompoundButton createBorderButton(final LinearLayout parent, final boolean border, final int label) {
        final RibbonToggleButton box = new RibbonToggleButton(getContext(), border, label);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_checked}, createBackground(0xff704036));
        background.addState(new int[0], createBackground(0xff303136));
        box.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30ffffff), background, createBackground(0xffffffff)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(96), 1);
        if (!border) {
            params.setMarginEnd(dp(8));
        }
        parent.addView(box, params);
        return box;
    }

    /**
     * Fixed 88dp width and two minimum lines keep the seek bars in both rows aligned when value
     * text wraps.
     */
    public TextView addLabel(final LinearLayout parent, final int label) {
        final TextView text = addText(getContext().getString(label), 13, 0xffffffff);
        text.setMinLines(2);
        parent.addView(text, new LinearLayout.LayoutParams(dp(88), ViewGroup.LayoutParams.WRAP_CONTENT));
        return text;
    }

    public SeekBar addSeekBar(final LinearLayout parent, final int max, final int descriptionId) {
        final SeekBar bar = new SeekBar(getContext());
        bar.setMax(max);
        bar.setMinimumHeight(dp(48));
        bar.setContentDescription(getContext().getString(descriptionId));
        bar.setProgressTintList(ColorStateList.valueOf(accentColor));
        bar.setThumbTintList(ColorStateList.valueOf(0xffffffff));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xff565860));
        parent.addView(bar, new LinearLayout.LayoutParams(0, dp(48), 1));
        return bar;
    }

    public TextView addText(final String value, final int size, final int color) {
        final TextView text = new TextView(getContext());
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setGravity(Gravity.CENTER_VERTICAL);
        return text;
    }

    /**
     * White mask drawable limits the translucent ripple to the rounded background's shape.
     */
    public RippleDrawable createRipple(final int color) {
        return new RippleDrawable(ColorStateList.valueOf(0x30ffffff), createBackground(color), createBackground(0xffffffff));
    }

    public GradientDrawable createBackground(final int color) {
        final GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(12));
        return background;
    }

    /**
     * The state_checked entry comes first because ColorStateList uses the first matching state
     * set, and the empty set matches every state.
     */
    public ColorStateList createTintList(final int checkedColor, final int uncheckedColor) {
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{checkedColor, uncheckedColor});
    }

    public void bindSeekBar(final SeekBar bar, final boolean height) {
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only real user moves on a panel that is still current are stored; setProgress
                // calls from refresh arrive with updating set.
                if (!fromUser || updating || !isCurrent()) {
                    return;
                }

                final String before = RibbonStore.readJson(layer);
                // Works on a copy so the stored config changes only through RibbonStore.store.
                final RibbonConfig config = RibbonStore.loadConfig(layer).copy();
                // A non-legacy layer that has no ids yet gets its current clip saved as the single
                // media slot on its first edit.
                fillDefaultMedia(config);
                if (height) {
                    // Progress is offset by one so the height is never zero, for example progress
                    // 0 gives 0.01 and progress 99 gives 1.00; refresh reverses this with
                    // round(height*100)-1.
                    config.height = (progress + 1) / 100f;
                } else {
                    // The direction is read from reverseCheck so dragging keeps the current sign,
                    // for example reverse checked gives a negative speed.
                    config.speed = (reverseCheck.isChecked() ? -1 : 1) * ZoomScale.indexToZoom(progress);
                }
                RibbonStore.store(layer, config);
                // Only the labels are updated here; calling refresh mid-drag would reset the bar
                // that is being dragged.
                updateValueLabels(config);
                // While dragging, a single undo step is recorded when tracking stops.
                if (!tracking) {
                    recordPathChange(before, RibbonStore.readJson(layer));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // onStartTrackingTouch runs before the progress changes that follow a touch, so
                // this snapshot is the state from before the drag.
                tracking = true;
                pathBeforeDrag = RibbonStore.readJson(layer);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                finishTracking();
            }
        });
    }

    /**
     * The shared edit path: it ignores calls made during refresh or on a stale panel, applies the
     * editor to a copy, fills default media, stores the result, records an undo step only if the
     * JSON changed, then refreshes the controls.
     */
    public void updateData(final DataEditor editor) {
        if (updating || !isCurrent()) {
            return;
        }
        final String before = RibbonStore.readJson(layer);
        final RibbonConfig config = RibbonStore.loadConfig(layer).copy();
        editor.edit(config);
        fillDefaultMedia(config);
        RibbonStore.store(layer, config);
        recordPathChange(before, RibbonStore.readJson(layer));
        refresh();
    }

    /**
     * With no media slots yet this goes straight to the picker in append mode; otherwise it
     * replaces any open materials dialog with a new one.
     */
    public void openChooser() {
        if (building || !isCurrent()) {
            return;
        }
        final List<ResourceHolder> images = layer.getRibbonLayers();
        if (images.isEmpty()) {
            pickMedia(-1);
            return;
        }
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        currentDialog = new RibbonMaterialsDialog(this, images);
        currentDialog.show();
    }

    /**
     * Turning the ribbon off clears config.mirrored through updateData. Turning it on takes one of
     * two paths, depending on whether the layer's own clip must first become the media list.
     */
    public void onRibbonToggled(final boolean enabled) {
        if (updating || !isCurrent()) {
            return;
        }
        finishTracking();
        if (!enabled) {
            updateData(config -> config.mirrored = false);
            return;
        }

        final RibbonConfig config = RibbonStore.loadConfig(layer).copy();
        // A non-legacy layer with no ids but with a clip is routed through applyMedia with that
        // clip's resource; applyMedia sets mirrored itself and records the full media undo step.
        if (!legacy && config.resourceIds.length == 0 && layer.getAudioResource() != null) {
            applyMedia(Collections.singletonList(layer.getAudioResource().getResource()), config);
            return;
        }

        final String before = RibbonStore.readJson(layer);
        // The value of layer.is3D() is captured with the JSON, so undo restores both together.
        final boolean beforeAutoScroll = layer.is3D();
        config.mirrored = true;
        // The layer's 3D mode is synced to config.autoScroll, so the enabled ribbon matches the
        // spatial setting shown in the panel.
        layer.set3DMode(config.autoScroll);
        RibbonStore.store(layer, config);
        recordMediaChange(before, RibbonStore.readJson(layer), beforeAutoScroll, config.autoScroll);
        refresh();
    }

    /**
     * Spatial mode is kept both in config.autoScroll and on the layer through set3DMode. Both are
     * recorded for undo.
     */
    public void onSpatialChanged(final boolean enabled) {
        if (updating || !isCurrent()) {
            return;
        }

        // Commits any drag first, so that drag and this spatial change become separate undo steps.
        finishTracking();
        // The JSON and the layer's 3D flag are both captured before either one changes, and
        // recordMediaChange can then restore them as a pair.
        final String before = RibbonStore.readJson(layer);
        final boolean beforeAutoScroll = layer.is3D();
        final RibbonConfig config = RibbonStore.loadConfig(layer).copy();
        config.autoScroll = enabled;
        layer.set3DMode(enabled);
        RibbonStore.store(layer, config);
        recordMediaChange(before, RibbonStore.readJson(layer), beforeAutoScroll, enabled);
        refresh();
    }

    /**
     * Unlike the other handlers, this one refreshes instead of silently returning when the panel
     * is stale, so the tile does not stay in a state that was never stored.
     */
    public void onBorderChanged(final boolean clipToBounds, final boolean checked) {
        if (updating) {
            return;
        }
        if (!checked) {
            refresh();
            return;
        }
        if (!isCurrent()) {
            refresh();
            return;
        }
        final RibbonConfig config = RibbonStore.loadConfig(layer);
        // When no media ids are stored, a legacy layer or one without a clip cannot take a border,
        // so the tap is reverted. Otherwise the layer's clip becomes the single media slot with
        // the chosen border.
        if (config.resourceIds.length == 0) {
            if (legacy || layer.getAudioResource() == null) {
                refresh();
                return;
            }
            config.clipToBounds = clipToBounds;
            applyMedia(Collections.singletonList(layer.getAudioResource().getResource()), config);
            return;
        }
        updateData(edit -> edit.clipToBounds = clipToBounds);
    }

    /**
     * Seeds resourceIds with the layer clip's resource id only for non-legacy layers that have no
     * ids and do have a clip; in every other case the config is left unchanged.
     */
    public void fillDefaultMedia(final RibbonConfig config) {
        if (legacy || config.resourceIds.length != 0 || layer.getAudioResource() == null) {
            return;
        }
        config.resourceIds = new long[]{layer.getAudioResource().getResource().getId()};
    }

    /**
     * False after onDestroy, after the host switches composition or undo manager, after the layer
     * moves to another composition, or once the layer is no longer selected.
     */
    public boolean isCurrent() {
        return !destroyed
                && host.getComposition() == composition
                && layer.getComposition() == composition
                && host.getUndoManager() == undoManager
                && composition.getSelectedLayers().contains(layer);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isTimeLineVisible() {
        return true;
    }

    @Override
    public int getViewLayoutHeight() {
        // The panel asks the stack for a fixed 300dp, converted to pixels by dp.
        return dp(300);
    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public void onResume() {
        refresh();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        // A drag still in progress becomes an undo step before teardown. Setting destroyed and
        // bumping lastRequestId then makes isCurrent false and voids any pending picker or build
        // callback.
        finishTracking();
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        destroyed = true;
        lastRequestId++;
    }

    @Override
    public Object getIdentifier() {
        return this;
    }

    @Override
    public void setActive(boolean active) {
        refresh();
    }

    /**
     * Pushes the stored config into every control while updating is true, so the listeners fired
     * by these setters do nothing. It returns at once on a destroyed panel, which undo actions
     * rely on when they call it later.
     */
    public void refresh() {
        if (destroyed) {
            return;
        }
        updating = true;
        final RibbonConfig config = RibbonStore.loadConfig(layer);
        enableSwitch.setChecked(config.mirrored);
        spatialCheck.setChecked(config.autoScroll);
        loopCheck.setChecked(config.enabled);
        // A speed of exactly 0 counts as forward, because only a negative value checks reverse.
        reverseCheck.setChecked(config.speed < 0f);
        forwardCheck.setChecked(config.speed >= 0f);
        heightBar.setProgress(Math.round(config.height * 100f) - 1);
        speedBar.setProgress(ZoomScale.zoomToIndex(config.speed));
        updateValueLabels(config);
        borderButton.setChecked(config.clipToBounds);
        noBorderButton.setChecked(!config.clipToBounds);
        // Border choice is allowed whenever the layer is not legacy, even with no ids yet, because
        // onBorderChanged can then take the layer's clip as the media.
        final boolean hasMedia = config.resourceIds.length > 0 || !legacy;
        borderButton.setEnabled(hasMedia);
        noBorderButton.setEnabled(hasMedia);
        borderButton.setAlpha(hasMedia ? 1f : 0.45f);
        noBorderButton.setAlpha(hasMedia ? 1f : 0.45f);
        mediaHint.setText(hasMedia ? R.string.ribbon_media_hint : R.string.ribbon_legacy_hint);
        // While buildMedia is running, the button keeps its building text.
        if (!building) {
            chooseButton.setText(config.resourceIds.length == 0
                    ? getContext().getString(R.string.ribbon_choose)
                    : getContext().getString(R.string.ribbon_manage_media, config.resourceIds.length));
        }
        updating = false;
    }

    public void updateValueLabels(final RibbonConfig config) {
        heightLabel.setText(getContext().getString(R.string.ribbon_height_value,
                Math.round(config.height * 100f)));
        // Speed is shown as a rounded magnitude, since direction is shown by the forward and
        // reverse tiles.
        speedLabel.setText(getContext().getString(R.string.ribbon_speed_value, Math.round(Math.abs(config.speed))));
    }

    /**
     * A non-negative replaceIndex replaces that one slot, and -1 appends. The picker limit in
     * append mode is what remains of 12 slots, for example 9 existing slots allow 3 more, and 12
     * existing slots return without opening the picker.
     */
    public void pickMedia(final int replaceIndex) {
        if (building || !isCurrent()) {
            return;
        }

        final int current = layer.getRibbonLayers().size();
        final int max = replaceIndex >= 0 ? 1 : 12 - current;
        if (max <= 0) {
            return;
        }

        // The id and the JSON and clip snapshots let the callback reject results that arrive after
        // a newer request, after teardown, or after the layer was edited meanwhile.
        final long requestId = ++lastRequestId;
        final String beforeJson = RibbonStore.readJson(layer);
        final LayerClip beforeClip = layer.getAudioResource();
        ImagePicker.openPickerWithOptions(host.getCurrentIndex(), host.getActivity(), getContext().getString(R.string.ribbon_choose), selected -> {
            if (!isCurrent() || requestId != lastRequestId || selected == null || selected.isEmpty()) {
                return;
            }
            // Any change to the layer's ribbon JSON or clip while the picker was open discards the
            // selection instead of merging it into a different state.
            if (!Objects.equals(beforeJson, RibbonStore.readJson(layer))
                    || beforeClip != layer.getAudioResource()) {
                return;
            }

            final List<String> paths = new ArrayList<>();
            for (ItemIsStringOrVideo value : selected) {
                paths.add(value.getmUrl());
            }
            buildMedia(paths, replaceIndex, requestId, beforeClip, beforeJson);
        }, R.string.custom_add, 1, max, true, true, false);
    }

    public void buildMedia(final List<String> paths,
                           final int replaceIndex,
                           final long requestId,
                           final LayerClip beforeClip,
                           final String beforeJson) {
        // The button is disabled and shows progress text until resetBuildingState runs; building
        // also blocks new picks during the load.
        building = true;
        chooseButton.setEnabled(false);
        chooseButton.setAlpha(0.6f);
        chooseButton.setText(R.string.ribbon_building);

        final ResourceManager manager = host.getEffectsController();
        // Resources are created off the UI thread, while every layer mutation happens in the
        // runOnUiThread block below.
        ThreadPools.submitNonNetwork(() -> {
            final List<ResourceHolder> loaded = new ArrayList<>();
            try {
                for (String path : paths) {
                    loaded.add(manager.getOrCreateResource(path, false));
                }
                ThreadPools.runOnUiThread(() -> {
                    // Checks the same conditions as the picker callback again, because the layer
                    // or panel may have changed during the load.
                    if (isCurrent() && requestId == lastRequestId && layer.getAudioResource() == beforeClip
                            && Objects.equals(beforeJson, RibbonStore.readJson(layer))) {
                        try {
                            final List<ResourceHolder> images = new ArrayList<>(layer.getRibbonLayers());
                            if (replaceIndex >= 0) {
                                // Replace mode swaps in the single loaded holder at the chosen
                                // index, and append mode adds all of them after the existing
                                // slots.
                                images.set(replaceIndex, loaded.get(0));
                            } else {
                                images.addAll(loaded);
                            }
                            applyMedia(images, RibbonStore.loadConfig(layer));
                            resetBuildingState();
                            // The materials dialog is reopened so the user sees the updated list
                            // of slots.
                            openChooser();
                            return;
                        } catch (Exception e) {
                            // If applyMedia throws, it has already rolled the layer back; here the
                            // new holders are passed to unloadMedia and the error is shown.
                            unloadMedia(manager, loaded);
                            showLoadError();
                            return;
                        }
                    }
                    // A stale result passes its holders to unloadMedia and restores the button,
                    // and applies nothing.
                    unloadMedia(manager, loaded);
                    resetBuildingState();
                });
            } catch (Exception | OutOfMemoryError e) {
                unloadMedia(manager, loaded);
                ThreadPools.runOnUiThread(() -> {
                    if (isCurrent() && requestId == lastRequestId) {
                        showLoadError();
                    }
                });
            }
        });
    }

    /**
     * Makes the holders the layer's media list, uses the first one as the layer clip, and mutes
     * the layer. Everything changed is recorded as one undo step.
     */
    public void applyMedia(final List<ResourceHolder> holders, final RibbonConfig baseConfig) {
        if (!isCurrent()) {
            return;
        }
        finishTracking();
        // Enforces the same 1 to 12 slot limit that pickMedia uses.
        if (holders.isEmpty() || holders.size() > 12) {
            throw new IllegalArgumentException("Expected 1–12 media slots");
        }

        // Snapshot of every property changed below, used both for rollback on failure and for the
        // undo step.
        final LayerClip beforeClip = layer.getAudioResource();
        final String beforeJson = RibbonStore.readJson(layer);
        final boolean beforeMute = layer.isMuted();
        final boolean beforeAutoScroll = layer.is3D();
        final RectF beforeBounds = new RectF(layer.getLayerRect());
        final RibbonConfig config = baseConfig.copy();
        config.mirrored = true;
        final long[] ids = new long[holders.size()];
        for (int i = 0; i < holders.size(); i++) {
            ids[i] = holders.get(i).getId();
        }
        config.resourceIds = ids;
        try {
            layer.set3DMode(config.autoScroll);
            RibbonStore.store(layer, config);
            // The clip is replaced only when its resource differs from the first holder, so
            // re-applying the same first slot keeps the existing clip.
            if (beforeClip == null || beforeClip.getResource() != holders.get(0)) {
                layer.setAudioResource(holders.get(0), false);
            }
            layer.setMuted(true);
        } catch (RuntimeException e) {
            layer.applyAudioResource(beforeClip, false);
            layer.setMuted(beforeMute);
            layer.set3DMode(beforeAutoScroll);
            RibbonStore.storeJson(layer, beforeJson);
            layer.setLayerRect(beforeBounds, false);
            throw e;
        }

        final LayerClip afterClip = layer.getAudioResource();
        final String afterJson = RibbonStore.readJson(layer);
        // The undo stack holds the panel only weakly, so the panel can still be collected after it
        // leaves the screen; a collected panel is simply not refreshed.
        final WeakReference<RibbonScrollPanel> self = new WeakReference<>(this);
        final ImageLayer target = layer;
        undoManager.add(new UserAction() {
            @Override
            public void perform() {
                apply(afterClip, true, afterJson, config.autoScroll);
            }

            @Override
            public void undo() {
                apply(beforeClip, beforeMute, beforeJson, beforeAutoScroll);
            }

            public void apply(final LayerClip clip,
                              final boolean mute,
                              final String json,
                              final boolean autoScroll) {
                // The after JSON is stored before the clip is applied; the JSON for the requested
                // direction then overwrites it after the clip, mute and 3D changes.
                RibbonStore.storeJson(target, afterJson);
                target.applyAudioResource(clip, false);
                target.setMuted(mute);
                target.set3DMode(autoScroll);
                RibbonStore.storeJson(target, json);
                // Undo and redo both restore the bounds captured before the media change.
                target.setLayerRect(new RectF(beforeBounds), false);
                final RibbonScrollPanel panel = self.get();
                if (panel != null) {
                    ThreadPools.runOnUiThread(panel::refresh);
                }
            }
        });
        refresh();
    }

    /**
     * Pushes an undo step that only swaps stored JSON, and skips it when nothing changed, for
     * example a drag that ended where it started.
     */
    public void recordPathChange(final String before, final String after) {
        if (Objects.equals(before, after)) {
            return;
        }
        final WeakReference<RibbonScrollPanel> self = new WeakReference<>(this);
        final ImageLayer target = layer;
        undoManager.add(new UserAction() {
            @Override
            public void perform() {
                apply(after);
            }

            @Override
            public void undo() {
                apply(before);
            }

            public void apply(final String json) {
                RibbonStore.storeJson(target, json);
                final RibbonScrollPanel panel = self.get();
                if (panel != null) {
                    ThreadPools.runOnUiThread(panel::refresh);
                }
            }
        });
    }

    /**
     * A step is recorded if either the JSON or the layer's 3D flag changed; applying it sets 3D
     * mode first and then stores the JSON.
     */
    public void recordMediaChange(final String before,
                                  final String after,
                                  final boolean beforeAutoScroll,
                                  final boolean afterAutoScroll) {
        if (Objects.equals(before, after) && beforeAutoScroll == afterAutoScroll) {
            return;
        }
        final WeakReference<RibbonScrollPanel> self = new WeakReference<>(this);
        final ImageLayer target = layer;
        undoManager.add(new UserAction() {
            @Override
            public void perform() {
                apply(after, afterAutoScroll);
            }

            @Override
            public void undo() {
                apply(before, beforeAutoScroll);
            }

            public void apply(final String json, final boolean autoScroll) {
                target.set3DMode(autoScroll);
                RibbonStore.storeJson(target, json);
                final RibbonScrollPanel panel = self.get();
                if (panel != null) {
                    ThreadPools.runOnUiThread(panel::refresh);
                }
            }
        });
    }

    /**
     * Ends a drag by recording a single undo step from the JSON at drag start to the JSON now.
     * Without a drag in progress it does nothing, so it can be called freely before other edits.
     */
    public void finishTracking() {
        if (!tracking) {
            return;
        }
        tracking = false;
        recordPathChange(pathBeforeDrag, RibbonStore.readJson(layer));
        pathBeforeDrag = null;
    }

    /**
     * Re-enables the choose button, then refresh restores its label from the stored media count.
     */
    public void resetBuildingState() {
        building = false;
        chooseButton.setEnabled(true);
        chooseButton.setAlpha(1f);
        refresh();
    }

    /**
     * Clears the building state before showing the toast, so the button is usable again.
     */
    public void showLoadError() {
        resetBuildingState();
        Toast.makeText(getContext(), R.string.ribbon_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Passes each holder to ResourceManagers.addResource with the given manager, on a non-network
     * pool thread, without blocking the UI.
     */
    public void unloadMedia(final ResourceManager manager, final List<ResourceHolder> holders) {
        ThreadPools.submitNonNetwork(() -> {
            for (ResourceHolder holder : holders) {
                ResourceManagers.addResource(manager, holder);
            }
        });
    }

    /**
     * Converts dp to pixels with rounding, for example density 2.0 turns dp(48) into 96 and
     * density 1.5 turns dp(3) into 5.
     */
    public int dp(final int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Callback for updateData; it receives a copy of the stored config and changes it in place.
     */
    public interface DataEditor {
        void edit(RibbonConfig config);
    }
}
