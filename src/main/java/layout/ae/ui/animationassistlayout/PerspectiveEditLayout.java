package layout.ae.ui.animationassistlayout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.PerspectiveValue;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.R;

import java.util.List;

import app.animation.animatable.PerspectiveAnimatable;
import app.async.HideListener;
import callbacks.EditorView;
import fensano.KeyframeListUndoAction;
import ui.viewstack.ViewStack;

/**
 * Edits the perspective of a layer at one frame time: the fixed edge (top, bottom, left or right)
 * and the strength, from 0 to PerspectiveValue.MAX_AMOUNT. A change writes a keyframe at the time
 * while the perspective is animated, else the one static value; each edge pick or strength drag
 * is one undo step.
 */
public class PerspectiveEditLayout extends LinearLayout implements ViewStack.Screen {
    private static final int STRENGTH_STEPS = 95;
    private static final int[] EDGES = {PerspectiveValue.TOP, PerspectiveValue.BOTTOM,
            PerspectiveValue.LEFT, PerspectiveValue.RIGHT};
    private static final int[] EDGE_LABELS = {R.string.perspective_top, R.string.perspective_bottom,
            R.string.perspective_left, R.string.perspective_right};

    public final Layer layer;
    public final EditorView host;
    private final RadioGroup edgeGroup;
    private final RadioButton[] edgeButtons = new RadioButton[EDGES.length];
    private final SeekBar strengthBar;
    private final TextView strengthText;
    private HideListener hideListener;
    private double frameTime;
    private boolean refreshing;
    private List<Keyframe<PerspectiveValue>> dragStartKeyframes;
    private boolean dragStartAnimated;

    public PerspectiveEditLayout(Context context, Layer layer, EditorView host) {
        super(context);
        this.layer = layer;
        this.host = host;
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF202125);
        int pad = dp(12);
        setPadding(pad, pad, pad, pad);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        TextView title = label(R.string.perspective);
        title.setTextSize(16);
        header.addView(title, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView hide = new TextView(context);
        hide.setText("\u2715");
        hide.setTextColor(Color.WHITE);
        hide.setTextSize(18);
        hide.setGravity(Gravity.CENTER);
        hide.setMinWidth(dp(40));
        hide.setMinHeight(dp(40));
        hide.setOnClickListener(v -> {
            if (hideListener != null) {
                hideListener.onHide();
            }
        });
        header.addView(hide);
        addView(header);

        addView(label(R.string.perspective_fixed_edge));
        edgeGroup = new RadioGroup(context);
        edgeGroup.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < EDGES.length; i++) {
            final int edge = EDGES[i];
            RadioButton button = new RadioButton(context);
            button.setId(View.generateViewId());
            button.setText(EDGE_LABELS[i]);
            button.setTextColor(Color.WHITE);
            button.setOnClickListener(v -> {
                if (!refreshing) {
                    beginChange();
                    apply(new PerspectiveValue(edge, current().getAmount()));
                    commitChange();
                }
            });
            edgeButtons[i] = button;
            edgeGroup.addView(button);
        }
        addView(edgeGroup);

        strengthText = label(R.string.perspective_strength);
        addView(strengthText);
        strengthBar = new SeekBar(context);
        strengthBar.setMax(STRENGTH_STEPS);
        strengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && !refreshing) {
                    apply(new PerspectiveValue(current().getDirection(), toAmount(progress)));
                }
                showStrength(toAmount(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                beginChange();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                commitChange();
            }
        });
        addView(strengthBar);
    }

    public void setOnClickHideListener(HideListener listener) {
        this.hideListener = listener;
    }

    /** Shows and edits the perspective at this time of the composition. */
    public void setFrameTime(double frameTime) {
        this.frameTime = frameTime;
        refresh();
    }

    private PerspectiveAnimatable animatable() {
        return layer.f.getPerspective();
    }

    private PerspectiveValue current() {
        PerspectiveValue value = animatable().getValueAtTime(frameTime);
        return value != null ? value : new PerspectiveValue();
    }

    private void refresh() {
        refreshing = true;
        try {
            PerspectiveValue value = current();
            for (int i = 0; i < EDGES.length; i++) {
                edgeButtons[i].setChecked(EDGES[i] == value.getDirection());
            }
            strengthBar.setProgress(Math.round(value.getAmount() / PerspectiveValue.MAX_AMOUNT * STRENGTH_STEPS));
            showStrength(value.getAmount());
        } finally {
            refreshing = false;
        }
    }

    private void apply(PerspectiveValue value) {
        layer.setValueAt(animatable(), value, Layer.g0, frameTime, 1);
    }

    private void beginChange() {
        dragStartKeyframes = animatable().copyKeyframes();
        dragStartAnimated = animatable().isAnimating();
    }

    private void commitChange() {
        if (dragStartKeyframes != null) {
            host.getUndoManager().add(new KeyframeListUndoAction<>(dragStartKeyframes, animatable(), dragStartAnimated));
            dragStartKeyframes = null;
        }
    }

    private static float toAmount(int progress) {
        return PerspectiveValue.MAX_AMOUNT * progress / STRENGTH_STEPS;
    }

    private void showStrength(float amount) {
        strengthText.setText(getContext().getString(R.string.perspective_strength)
                + " " + Math.round(amount * 100) + "%");
    }

    private TextView label(int res) {
        TextView text = new TextView(getContext());
        text.setText(res);
        text.setTextColor(Color.WHITE);
        text.setTextSize(14);
        text.setPadding(0, dp(8), 0, dp(4));
        return text;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public Object getIdentifier() {
        return layer;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getViewLayoutHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public void setActive(boolean isActive) {
        if (isActive) {
            refresh();
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        commitChange();
    }
}
