/*
 * Shows a bottom-anchored dialog that lists a ribbon panel's media slots in a two-column grid,
 * where the user can reorder, replace, remove or add slots. The dialog works on its own copy of
 * the slots. Drag reorders only set a flag, and flushPending pushes them to the panel through
 * commit. Every change first checks isEditable, which compares the panel's stored ribbon JSON
 * against the snapshot taken at construction or at the last commit, so stale edits are dropped.
 * Thumbnails are rendered on a background pool and handed back to the UI thread. A one-time drag
 * hint popup is shown after the first layout.
 */
package app.resource;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.elrirel.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ae.melvinor.ResourceHolder;

import app.ui.WindowInsetsHelper;

import app.util2.ThreadPools;

import layout.ae.ui.motionpath.RibbonScrollPanel;

import ribbon.RibbonStore;

public final class RibbonMaterialsDialog extends Dialog {
    /**
     * Thumbnail cache, written only on the UI thread by loadThumbnails and cleared on dismiss; a
     * slot with no entry binds the placeholder image.
     */
    public final RibbonScrollPanel panel;
    public final List<ResourceHolder> items;
    public final Map<ResourceHolder, Bitmap> thumbnails = new HashMap<>();
    public final ImageButton addButton;
    public final RecyclerView recycler;
    public final SlotAdapter adapter = new SlotAdapter();

    /**
     * Ribbon JSON read from RibbonStore at construction and again after each commit; isEditable
     * refuses edits once the stored value no longer equals it.
     */
    public String stateKey;
    /**
     * Set by drag moves so a whole drag gesture produces a single commit when flushPending runs.
     */
    public boolean modified;
    /**
     * Volatile because the background thumbnail loop reads it to stop early.
     */
    public volatile boolean dismissed;
    public PopupWindow dragHintPopup;
    public ViewTreeObserver.OnGlobalLayoutListener hintLayoutListener;

    public RibbonMaterialsDialog(RibbonScrollPanel panel, List<ResourceHolder> slots) {
        super(panel.getContext(), R.style.CustomDialog);
        this.panel = panel;
        // Reorders and removals change only this copy until commit hands the panel a fresh copy.
        this.items = new ArrayList<>(slots);
        stateKey = RibbonStore.readJson(panel.layer);

        final LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(8), dp(12), dp(12));
        root.setBackgroundColor(getContext().getResources().getColor(R.color.blockcolor));

        final LinearLayout header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER_VERTICAL);
        final TextView title = new TextView(getContext());
        title.setText(R.string.ribbon_materials);
        title.setTextSize(16);
        title.setTextColor(Color.WHITE);
        title.setPadding(dp(4), 0, 0, 0);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        title.setGravity(Gravity.CENTER_VERTICAL);

        addButton = createButton(R.drawable.maker_white_add, R.string.custom_add);
        final LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        addParams.setMarginEnd(dp(8));
        header.addView(addButton, addParams);
        // Slots are capped at 12, so with 12 slots the add button starts disabled and drawn at 30%
        // opacity; commit re-applies the same rule.
        addButton.setEnabled(slots.size() < 12);
        addButton.setAlpha(slots.size() >= 12 ? 0.3f : 1f);
        // The add button passes -1 to pickMedia, where the image and replace buttons pass a slot
        // position.
        addButton.setOnClickListener(view -> selectAndClose(-1));

        final ImageButton close = createButton(R.drawable.ic_close_grey600_24dp, R.string.close);
        header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        close.setOnClickListener(view -> dismiss());
        root.addView(header);

        recycler = new RecyclerView(getContext());
        recycler.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recycler.setAdapter(adapter);
        recycler.setItemAnimator(null);
        // Grid height is the smaller of 372 dp and half the display height, so on a
        // 1000-pixel-tall display it is at most 500 pixels.
        final int halfScreen = Math.min(dp(372), getContext().getResources().getDisplayMetrics().heightPixels / 2);
        root.addView(recycler, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, halfScreen));
        setContentView(root);
        setCanceledOnTouchOutside(true);

        // Drag is enabled in all four directions and swipe flags are 0, which is why onSwiped is
        // empty.
        final ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // Dismisses the drag hint as soon as the user actually starts a drag.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    hintDismisser.run();
                }
            }

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                final int position = viewHolder.getBindingAdapterPosition();
                // A list with a single slot, or a holder whose position is past the end, gets no
                // movement flags and cannot be dragged.
                if (position >= items.size() || items.size() < 2) {
                    return 0;
                }
                return super.getMovementFlags(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
                final int from = source.getBindingAdapterPosition();
                final int to = target.getBindingAdapterPosition();
                // Rejects the move when the panel state went stale or either position is invalid,
                // so the list and adapter never disagree.
                if (!isEditable()
                        || from < 0 || to < 0
                        || from >= items.size() || to >= items.size()) {
                    return false;
                }
                // Remove-then-insert shifts the slots in between, so moving 0 to 2 on [A, B, C]
                // gives [B, C, A].
                final ResourceHolder item = items.remove(from);
                items.add(to, item);
                adapter.notifyItemMoved(from, to);
                modified = true;
                return true;
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // clearView runs when the drag ends, which is when the batched reorder gets
                // committed.
                flushPending();
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });
        helper.attachToRecyclerView(recycler);

        setOnDismissListener(d -> {
            // Flushing must come before dismissed is set, because isEditable returns false once
            // dismissed is true and the pending reorder would be lost.
            flushPending();
            dismissed = true;
            // Cancels the delayed hint dismissal, closes any visible hint, and drops the layout
            // listener so it cannot show a popup after dismissal.
            recycler.removeCallbacks(hintDismisser);
            hintDismisser.run();
            removeHintListener();
            // Detaching the adapter stops binds from reading the thumbnail map cleared on the next
            // line.
            recycler.setAdapter(null);
            thumbnails.clear();
        });
    }

    @Override
    public void show() {
        super.show();
        final Window window = getWindow();
        if (window != null) {
            // Transparent window background with bottom gravity and full width makes the dialog
            // sit as a bottom sheet.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        WindowInsetsHelper.setupDialogEdgeToEdge(this);
        loadThumbnails();
        final SharedPreferences preferences = getContext().getSharedPreferences("editor_hints", Context.MODE_PRIVATE);
        // The hint is offered only until the preference records it as seen.
        if (!preferences.getBoolean("ribbon_media_drag_hint_seen", false)) {
            hintLayoutListener = () -> {
            final RecyclerView.ViewHolder first = recycler.findViewHolderForAdapterPosition(0);
            // The listener fires on every layout pass and waits until the first slot is laid out
            // with a nonzero width before doing anything.
            if (dismissed || !isShowing() || first == null || first.itemView.getWidth() == 0) {
                return;
            }
            // Removed before the popup is built, so the hint is created at most once per show.
            removeHintListener();
            final TextView text = new TextView(getContext());
            text.setText(R.string.ribbon_drag_hint);
            text.setTextSize(14);
            text.setTextColor(Color.WHITE);
            text.setPadding(dp(12), dp(10), dp(12), dp(10));
            text.setBackground(panel.createBackground(0xff454752));
            text.measure(
                    View.MeasureSpec.makeMeasureSpec(Math.min(dp(260), recycler.getWidth() - dp(16)), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            dragHintPopup = new PopupWindow(text, text.getMeasuredWidth(), text.getMeasuredHeight(), false);
            dragHintPopup.setTouchable(false);
            dragHintPopup.setBackgroundDrawable(new ColorDrawable(0));
            dragHintPopup.setElevation(dp(6));
            // showAsDropDown places the popup below the anchor, so a y offset of minus (item
            // height + popup height + 4 dp) lifts it to sit 4 dp above the first slot's top edge.
            dragHintPopup.showAsDropDown(first.itemView, dp(4),
                    -first.itemView.getHeight() - text.getMeasuredHeight() - dp(4));
            // The seen flag is saved only if the popup really appeared; the hint then closes
            // itself after 5 seconds.
            if (dragHintPopup.isShowing()) {
                getContext().getSharedPreferences("editor_hints", Context.MODE_PRIVATE)
                        .edit().putBoolean("ribbon_media_drag_hint_seen", true).apply();
                recycler.announceForAccessibility(text.getText());
                recycler.postDelayed(hintDismisser, 5000L);
            }
            };
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(hintLayoutListener);
        }
    }

    public final Runnable hintDismisser = () -> {
        // Reads the field once into a local; this runnable is called from drag start, the 5-second
        // timeout and dismissal, and does nothing while no popup was created.
        final PopupWindow popup = dragHintPopup;
        if (popup != null) {
            popup.dismiss();
        }
    };

    public final void removeHintListener() {
        // ViewTreeObserver throws IllegalStateException when used after it is no longer alive,
        // hence the isAlive check before removal.
        if (hintLayoutListener != null && recycler.getViewTreeObserver().isAlive()) {
            recycler.getViewTreeObserver().removeOnGlobalLayoutListener(hintLayoutListener);
        }
        hintLayoutListener = null;
    }

    // Edits are allowed only while the panel's stored ribbon state still matches the last committed snapshot.
    public final boolean isEditable() {
        return !dismissed
                && panel.isCurrent()
                && Objects.equals(stateKey, RibbonStore.readJson(panel.layer));
    }

    public final void commit() {
        // The panel receives a copy of the slots plus its freshly loaded config.
        panel.applyMedia(new ArrayList<>(items), RibbonStore.loadConfig(panel.layer));
        // Re-reading the key after applying keeps this dialog's own write from making isEditable
        // false.
        stateKey = RibbonStore.readJson(panel.layer);
        addButton.setEnabled(items.size() < 12);
        addButton.setAlpha(items.size() < 12 ? 1f : 0.3f);
        // A full rebind is needed because slot titles depend on position and the remove button
        // depends on the slot count.
        adapter.notifyDataSetChanged();
    }

    public final void flushPending() {
        if (!modified) {
            return;
        }
        // The flag is cleared even when the state is stale, so in that case the local reorder is
        // silently not applied.
        modified = false;
        if (isEditable()) {
            commit();
        }
    }

    public final int dp(int value) {
        return panel.dp(value);
    }

    /**
     * Builds a white-tinted icon button with 13 dp padding on the panel's dark background, used
     * for the header and for each slot's button row.
     */
    public final ImageButton createButton(int icon, int description) {
        final ImageButton button = new ImageButton(getContext());
        button.setImageResource(icon);
        button.setColorFilter(Color.WHITE);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(dp(13), dp(13), dp(13), dp(13));
        button.setBackground(panel.createBackground(0xff303136));
        button.setContentDescription(getContext().getString(description));
        return button;
    }

    public final void loadThumbnails() {
        // The background loop iterates a snapshot so UI-thread reorders or removals cannot change
        // the list it is walking.
        final List<ResourceHolder> snapshot = new ArrayList<>(items);
        ThreadPools.submitNonNetwork(() -> {
            for (ResourceHolder holder : snapshot) {
                if (dismissed) {
                    return;
                }
                Bitmap result = null;
                try {
                    // Takes the source frame at time 0.0 as the preview image.
                    Bitmap original = holder.getResource().getSource().getFrame(false, 0.0);
                    if (original != null && !original.isRecycled()) {
                        result = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                        // Letterboxes into a 256x256 square: a 512x256 frame gives scale min(0.5,
                        // 1) = 0.5, a 256x128 image, and a destination rect of (0, 64, 256, 192).
                        final float scale = Math.min(256f / original.getWidth(), 256f / original.getHeight());
                        final float width = original.getWidth() * scale;
                        final float height = original.getHeight() * scale;
                        new Canvas(result).drawBitmap(original, null,
                                new RectF((256f - width) / 2f, (256f - height) / 2f,
                                        (256f + width) / 2f, (256f + height) / 2f),
                                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                    }
                } catch (Exception ignored) {
                } catch (OutOfMemoryError ignored) {
                }
                final Bitmap ready = result;
                ThreadPools.runOnUiThread(() -> {
                    if (dismissed) {
                        // A bitmap that finishes after dismissal is recycled instead of cached.
                        if (ready != null) {
                            ready.recycle();
                        }
                        return;
                    }
                    if (ready != null) {
                        thumbnails.put(holder, ready);
                        // Matches by reference across the current list, because slots may have
                        // moved since the snapshot was taken.
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i) == holder) {
                                adapter.notifyItemChanged(i);
                            }
                        }
                    }
                });
            }
        });
    }

    public final void selectAndClose(int index) {
        // Commits any pending reorder before the picker opens. If the state went stale, the dialog
        // closes without calling pickMedia.
        flushPending();
        if (!isEditable()) {
            dismiss();
            return;
        }
        // Dismissing first runs the dismiss listener; flushPending there returns at once because
        // modified was just cleared.
        dismiss();
        panel.pickMedia(index);
    }

    public final class SlotAdapter extends RecyclerView.Adapter<SlotViewHolder> {
        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public SlotViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final LinearLayout root = new LinearLayout(getContext());
            root.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new SlotViewHolder(root);
        }

        @Override
        public void onBindViewHolder(@NonNull SlotViewHolder holder, int position) {
            holder.image.setPadding(dp(4), dp(4), dp(4), dp(4));
            // Slot titles are 1-based, so position 0 is read out as slot 1.
            final String slotTitle = getContext().getString(R.string.ribbon_slot_title, position + 1);
            holder.image.setContentDescription(slotTitle);
            holder.replaceButton.setContentDescription(slotTitle + ", "
                    + getContext().getString(R.string.ribbon_replace));
            holder.removeButton.setContentDescription(slotTitle + ", "
                    + getContext().getString(R.string.ribbon_remove));
            holder.image.setColorFilter(null);
            final Bitmap bitmap = thumbnails.get(items.get(position));
            if (bitmap != null) {
                holder.image.setImageBitmap(bitmap);
            } else {
                holder.image.setImageResource(R.drawable.replace_image);
            }
            // The last remaining slot cannot be removed, and its button is dimmed to match.
            holder.removeButton.setEnabled(items.size() > 1);
            holder.removeButton.setAlpha(items.size() > 1 ? 1f : 0.3f);
        }
    }

    public final class SlotViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final ImageButton replaceButton;
        public final ImageButton removeButton;
        public final LinearLayout buttonRow;

        /**
         * Builds each cell in code: a 124 dp preview over a row holding equal-width replace and
         * remove buttons.
         */
        public SlotViewHolder(LinearLayout root) {
            super(root);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(4), dp(4), dp(4), dp(4));

            image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setBackground(panel.createBackground(0xff15161b));
            root.addView(image, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(124)));

            buttonRow = new LinearLayout(getContext());
            replaceButton = createButton(R.drawable.replace_image, R.string.ribbon_replace);
            removeButton = createButton(R.drawable.aedelete, R.string.ribbon_remove);
            buttonRow.addView(replaceButton, new LinearLayout.LayoutParams(0, dp(48), 1));
            buttonRow.addView(removeButton, new LinearLayout.LayoutParams(0, dp(48), 1));
            root.addView(buttonRow);

            image.setOnClickListener(view -> {
                // Positions are read at click time because drags may have moved this holder since
                // it was bound.
                final int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION && position < items.size()) {
                    selectAndClose(position);
                }
            });
            replaceButton.setOnClickListener(view -> {
                final int position = getBindingAdapterPosition();
                if (position < 0 || position >= items.size()) {
                    return;
                }
                selectAndClose(position);
            });
            removeButton.setOnClickListener(view -> {
                // A pending reorder is committed before the removal, so the removal applies to the
                // order the user sees. The removal is then committed at once.
                flushPending();
                final int position = getBindingAdapterPosition();
                if (!isEditable() || items.size() <= 1 || position < 0 || position >= items.size()) {
                    return;
                }
                items.remove(position);
                commit();
            });
        }
    }
}
