/*
 * Lists the dash patterns of one BaseStrokeContent as add/delete items and draws each item as a
 * numbered text label. Adding or deleting a pair changes the stroke model at once and records a
 * UserAction on the editor's undo manager. Those actions reach the screen only through a
 * WeakReference and call refresh, which rebuilds the items from getDashPatterns. The single menu
 * item runs the onEdit callback supplied by the caller.
 */
package layout.ae.ui.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.Toast;

import androidx.annotation.NonNull;

import analytics.BitmapPool;

import app.util2.AppUtils;

import callbacks.EditorView;

import com.airbnb.lottie.model.content.BaseStrokeContent;
import com.elrirel.R;
import com.elrirel.utils.UserAction;

import app.callback.ActionCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import layout.common.BaseAddDeleteUIFrame;

public class DashLineAddUI extends BaseAddDeleteUIFrame<BaseStrokeContent.DashPair> {
    public BaseStrokeContent dashLine;
    /**
     * Both lengths scale with screen density; at density 2 the gap is 8 pixels and the dash 12.
     */
    public static int gapLength = (int) (AppUtils.getDensity() * 4);
    public static int dashLength = (int) (AppUtils.getDensity() * 6);
    public EditorView editorView;
    public Runnable onEdit;
    public List<MenuItem2<BaseStrokeContent.DashPair>> cachedMenuItems;
    public TextPaint textPaint;
    public String label;

    /**
     * The TextPaint draws white, anti-aliased text at 16 density-scaled units for renderBitmap,
     * and label is read once here from the same string resource as the screen title.
     */
    public DashLineAddUI(@NonNull Context context, EditorView ev, BaseStrokeContent dashLine, Runnable onEdit) {
        super(context, R.string.dashline);
        this.dashLine = dashLine;
        textPaint = new TextPaint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(AppUtils.getDensity() * 16);
        textPaint.setAntiAlias(true);
        editorView = ev;
        List<BaseStrokeContent.DashPair> list = dashLine.getDashPatterns();
        this.onEdit = onEdit;
        label = getContext().getString(R.string.dashline);
        setItems(list);
    }

    public void refresh() {
        setItems(dashLine.getDashPatterns());
    }

    @Override
    public void onPause() {

    }

    @Override
    public void setActive(boolean isActive) {
        // Selects the first item when the selection index lies outside the item list, for example
        // -1 before anything was chosen; an empty list leaves the selection as it is.
        if ((selectedIndex < 0 || selectedIndex >= items.size()) && items.size() > 0) {
            selectItem(items.get(0));
        }
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public void onAddClick() {
        // At most three patterns: once three items exist, a toast is shown and nothing is added.
        if(items.size() >= 3) {
            Toast.makeText(getContext(), R.string.maxdashlimit, Toast.LENGTH_SHORT).show();
        } else {
            final BaseStrokeContent model = dashLine;
            int idx = dashLine.getDashPatterns().size();
            // Each new pair grows with its index: at density 2 the first pair is 12 and 8, the
            // second 24 and 16, and the third 36 and 24.
            final BaseStrokeContent.DashPair pair = dashLine.addDashPattern(dashLength * (idx + 1), gapLength * (idx + 1));
            final DashLineAddUI ui = this;
            // The weak reference keeps the undo entry from holding this screen; once the screen is
            // collected, perform and undo only change the model.
            final WeakReference<DashLineAddUI> ref = new WeakReference<>(ui);
            addItem(pair);
            editorView.getUndoManager().add(new UserAction(){
                @Override
                public void perform() {
                    model.addDashPatternPair(pair);
                    DashLineAddUI ui = ref.get();
                    if(null != ui) {
                        ui.refresh();
                    }
                }

                @Override
                public void undo() {
                    model.removeDashPattern(pair);
                    DashLineAddUI ui = ref.get();
                    if(null != ui) {
                        ui.refresh();
                    }
                }
            });
            // Selection comes after addItem so that the new pair is already in the item list.
            selectItem(pair);
        }
    }

    @Override
    public void onHideClick() {
        editorView.getSettings().popUntil(this);
    }

    @Override
    public void onResume() {

    }

    @Override
    public List<MenuItem2<BaseStrokeContent.DashPair>> buildMenuItems(BaseStrokeContent.DashPair dashPair) {
        // The list is built once and reused for every pair; the action ignores which pair it is
        // given and always runs onEdit.
        if(null != cachedMenuItems) {
            return cachedMenuItems;
        } else {
            MenuItem2<BaseStrokeContent.DashPair> mi = new MenuItem2<>();
            mi.label = getContext().getString(R.string.dashline);
            mi.action = new ActionCallback<BaseStrokeContent.DashPair>() {
                @Override
                public void doAction(BaseStrokeContent.DashPair dashPair) {
                    onEdit.run();
                }
            };
            cachedMenuItems = new ArrayList<>(1);
            cachedMenuItems.add(mi);
        }
        return cachedMenuItems;
    }

    @Override
    public boolean canDelete(final BaseStrokeContent.DashPair pair) {
        // Removes the pair from the model right away and records the removal so undo can add the
        // same pair object back.
        dashLine.removeDashPattern(pair);
        final BaseStrokeContent model = dashLine;
        final DashLineAddUI ui = this;
        final WeakReference<DashLineAddUI> ref = new WeakReference<>(ui);
        editorView.getUndoManager().add(new UserAction(){
            @Override
            public void perform() {
                model.removeDashPattern(pair);
                DashLineAddUI ui = ref.get();
                if(null != ui) {
                    ui.refresh();
                }
            }

            @Override
            public void undo() {
                model.addDashPatternPair(pair);
                DashLineAddUI ui = ref.get();
                if(null != ui) {
                    ui.refresh();
                }
            }
        });
        return true;
    }

    @Override
    public Bitmap renderBitmap(int width, int height, BaseStrokeContent.DashPair dashPair) {
        Bitmap bitmap = BitmapPool.obtainBitmap(width, height);
        Canvas canvas = new Canvas(bitmap);

        int position = 0;
        int count = 0;
        // retry indexOf up to three times
        do {
            try {
                position = items.indexOf(dashPair);
                break;
            } catch (Exception e) {
                ++count;
            }
        } while (count < 3);
        if(position >= 0) {
            // Numbers are 1-based, so the pair at index 1 is drawn as the label followed by 2; a
            // pair not in items gives -1 and no text is drawn.
            String text = String.format("%s %d", label, position + 1);

            // The text wraps and is centered within the width minus 10 pixels.
            Layout layout = new StaticLayout(text, textPaint, width - 10, Layout.Alignment.ALIGN_CENTER, 1, 0, true);

            // Centers the text vertically: with height 100 and a text block 40 high, top is 30.
            // When the text is taller than the bitmap, it is drawn from the top instead.
            int top = (height - layout.getHeight()) / 2;
            if (top > 0) {
                canvas.translate(0, top);
            }
            layout.draw(canvas);
        }
        return bitmap;
    }
}
