package layout.ae.ui.textmotion;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.airbnb.lottie.model.layer.TextLayer;
import com.elrirel.R;
import com.elrirel.utils.UserAction;

import java.util.Arrays;
import java.util.List;

import app.animation.wrap.TextMotions;
import app.animation.wrap.TextMotions2;
import callbacks.EditorView;
import ui.viewstack.ViewStack;

/**
 * Text motion presets of a text layer: one tab per slot (in, out, loop, effect, subtitle, path)
 * lists the motions that fit it. A choice is previewed on the layer at once; closing the panel
 * saves the motions as one undoable change.
 */
public class TextMotionPanel extends FrameLayout implements ViewStack.Screen, TextMotionController.TextMotionListener {

    public static final List<String> SLOTS = Arrays.asList("in", "out", "loop", "effect", "subtitle", "path");

    public final TextLayer layer;
    public final EditorView host;
    public final TextMotionController controller;
    public String slot = SLOTS.get(0);
    public final LinearLayout tabs;
    public final LinearLayout motions;

    public TextMotionPanel(Context context, TextLayer layer, EditorView host) {
        super(context);
        this.layer = layer;
        this.host = host;
        this.controller = new TextMotionController(layer.Dc(), layer.getEndTime() - layer.getInPoint(), this);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ImageView hide = new ImageView(context);
        hide.setImageResource(R.drawable.ic_close_grey600_24dp);
        hide.setPadding(pad, pad, pad, pad);
        hide.setOnClickListener(v -> host.getSettings().popUntil(this));
        root.addView(hide, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END));

        HorizontalScrollView tabScroll = new HorizontalScrollView(context);
        tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabScroll.addView(tabs);
        root.addView(tabScroll);

        ScrollView motionScroll = new ScrollView(context);
        motions = new LinearLayout(context);
        motions.setOrientation(LinearLayout.VERTICAL);
        motionScroll.addView(motions);
        root.addView(motionScroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (200 * getResources().getDisplayMetrics().density)));

        for (String s : SLOTS) {
            TextView tab = label(s, pad);
            tab.setOnClickListener(v -> showSlot(s));
            tabs.addView(tab);
        }
        showSlot(slot);
    }

    public TextView label(String text, int pad) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    /**
     * Lists "none" and the motions of a slot; the one the layer has there is marked.
     */
    public void showSlot(String newSlot) {
        slot = newSlot;
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setSelected(SLOTS.get(i).equals(slot));
            ((TextView) tabs.getChildAt(i)).setTextColor(SLOTS.get(i).equals(slot) ? Color.YELLOW : Color.WHITE);
        }
        motions.removeAllViews();
        TextMotions2.MotionEffect chosen = controller.getCurrent().effects.get(slot);
        TextView none = label("-", pad);
        none.setTextColor(chosen == null ? Color.YELLOW : Color.WHITE);
        none.setOnClickListener(v -> choose(null));
        motions.addView(none);
        for (TextMotions.TextMotionInfo info : TextMotions.motionsWithTag(slot)) {
            TextView item = label(info.name, pad);
            item.setTextColor(chosen != null && info.id.equals(chosen.motion) ? Color.YELLOW : Color.WHITE);
            item.setOnClickListener(v -> choose(info.id));
            motions.addView(item);
        }
    }

    /**
     * Puts a motion (null for none) into the current slot and previews it.
     */
    public void choose(String motionId) {
        TextMotions2 value = controller.getCurrent();
        if (motionId == null) {
            value.effects.remove(slot);
        } else {
            value.effects.put(slot, TextMotions.createConfig(motionId));
        }
        controller.update(value);
        showSlot(slot);
    }

    @Override
    public void onValue(TextMotions2 value) {
        layer.pe(value);
    }

    /**
     * The motions chosen are saved on the layer as one undoable change.
     */
    @Override
    public void onChange(TextMotions2 prevValue, TextMotions2 currentValue) {
        layer.ne(currentValue);
        host.getUndoManager().add(new UserAction() {
            @Override
            public void perform() {
                layer.ne(currentValue);
            }

            @Override
            public void undo() {
                layer.ne(prevValue);
            }
        });
    }

    @Override
    public void onEnd() {
        layer.tb();
    }

    /**
     * The playhead goes back to the start of the layer, where its motions begin.
     */
    @Override
    public void onDuration(double duration) {
        host.setZoom(layer.getInPoint());
    }

    @Override
    public Object getIdentifier() {
        return this;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getViewLayoutHeight() {
        return LayoutParams.WRAP_CONTENT;
    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public void setActive(boolean isActive) {
        if (isActive) {
            showSlot(slot);
        }
    }

    /**
     * Back on top: the choice is previewed again.
     */
    @Override
    public void onResume() {
        layer.pe(controller.getCurrent());
        showSlot(slot);
    }

    /**
     * Covered by another screen: the preview stops until this panel is back.
     */
    @Override
    public void onPause() {
        layer.tb();
    }

    @Override
    public void onDestroy() {
        controller.completeWithChange();
    }
}
