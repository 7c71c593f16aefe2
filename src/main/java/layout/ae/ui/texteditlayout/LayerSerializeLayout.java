package layout.ae.ui.texteditlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.util2.AppLogger;

import analytics.NotificationCenter;

import callbacks.EditorView;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;
import com.elrirel.utils.UserAction;

import java.util.ArrayList;
import java.util.List;

public class LayerSerializeLayout extends FrameLayout implements ViewStack.Screen {

    public static final String TAG = "LayerSerializeLayout";

    public LayerSerializeLayout(@NonNull Context context, EditorView history) {
        super(context);
        this.history = history;
        initViews();
    }

    public LayerSerializeLayout(Context context,
                                AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LayerSerializeLayout(Context context,
                                AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.video_editor_serialize_layout, this);
        LinearLayout orderbyHead = (LinearLayout) findViewById(R.id.oder_by_head);
        orderbyHead.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                orderByHead();
            }
        });
        LinearLayout orderAlignEnd = (LinearLayout) findViewById(R.id.align_end);
        orderAlignEnd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alignEnd();
            }
        });
        LinearLayout orderByTop = (LinearLayout) findViewById(R.id.order_by_top);
        orderByTop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                orderByTop();
            }
        });
        LinearLayout orderByBottom = (LinearLayout) findViewById(R.id.order_by_bottom);
        orderByBottom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                orderByBottom();
            }
        });
    }

    public void alignEnd() {
        NotificationCenter.postNotification("AnimationStopPreview",null);
        if (layers == null || layers.size() < 1) {
            AppLogger.error(TAG,"selected layers is empty");
            return;
        }
        // Only the layers other than the one with the greatest getPlaybackEnd() are shifted, so a selection of
        // n layers moves n - 1 of them; a single-layer selection records an action that does
        // nothing.
        final List<Layer> movedLayers = new ArrayList<>(layers.size() - 1);
        final List<Double> diffList = new ArrayList<>();
        Layer longestLayer = layers.get(0);
        for (Layer layer : layers) {
            // Strict comparison keeps the earliest of several layers tied for the greatest getPlaybackEnd(),
            // so that one stays in place.
            if (layer.getPlaybackEnd() > longestLayer.getPlaybackEnd()) {
                longestLayer = layer;
            }
        }
        for (int i = 0; i < layers.size(); i ++) {
            Layer layer = layers.get(i);
            if (layer == longestLayer) {
                continue;
            }
            movedLayers.add(layer);
            // Example: if the longest layer has getPlaybackEnd() 10 and this one 7, the shift is 3, and shiftTime is
            // given that difference as a relative shift.
            double diff = longestLayer.getPlaybackEnd() - layer.getPlaybackEnd();
            diffList.add(diff);
            layer.shiftTime(diff);
        }
        // Redo and undo replay the same recorded shifts forward and backward, so they hold only
        // while nothing else moves these layers between the two calls.
        history.getRedoManager().add(new UserAction() {
            @Override
            public void perform() {
                NotificationCenter.postNotification("AnimationStopPreview",null);
                for (int i = 0; i < movedLayers.size(); i ++) {
                    movedLayers.get(i).shiftTime(diffList.get(i));
                }
            }

            @Override
            public void undo() {
                NotificationCenter.postNotification("AnimationStopPreview",null);
                for (int i = 0; i < movedLayers.size(); i ++) {
                    movedLayers.get(i).shiftTime(-diffList.get(i));
                }
            }
        });
    }

    public void orderByHead() {
        NotificationCenter.postNotification("AnimationStopPreview",null);
        if (layers == null || layers.size() < 1) {
            AppLogger.error(TAG,"selected layers is empty");
            return;
        }
        final List<Layer> movedLayers = new ArrayList<>(layers.size() - 1);
        final List<Double> diffList = new ArrayList<>();
        Layer firstLayer = layers.get(0);
        for (Layer layer : layers) {
            // Strict comparison keeps the first of several layers tied for the smallest getInPoint() as
            // the anchor that does not move.
            if (layer.getInPoint() < firstLayer.getInPoint()) {
                firstLayer = layer;
            }
        }
        for (int i = 0; i < layers.size(); i ++) {
            Layer layer = layers.get(i);
            if (layer == firstLayer) {
                continue;
            }
            movedLayers.add(layer);
            // The absolute getInPoint() before the move is stored, not the shift, so undo can return each
            // layer to where it began even if the anchor has moved since.
            diffList.add(layer.getInPoint());
            // Example: anchor getInPoint() 2, this layer 5, so shiftTime gets -3 and the layer is meant to start
            // together with the anchor.
            layer.shiftTime(firstLayer.getInPoint() - layer.getInPoint());
        }
        // A final copy is needed because the anonymous action captures it; redo realigns to where
        // the anchor is at that moment.
        final Layer anchor = firstLayer;
        history.getRedoManager().add(new UserAction() {
            @Override
            public void perform() {
                NotificationCenter.postNotification("AnimationStopPreview",null);
                // the saved values are taken again so that undo returns to the state before this redo
                diffList.clear();
                for (int i = 0; i < movedLayers.size(); i ++) {
                    Layer layer = movedLayers.get(i);
                    diffList.add(layer.getInPoint());
                    layer.shiftTime(anchor.getInPoint() - layer.getInPoint());
                }
            }

            @Override
            public void undo() {
                NotificationCenter.postNotification("AnimationStopPreview",null);
                for (int i = 0; i < movedLayers.size(); i ++) {
                    Layer layer = movedLayers.get(i);
                    // The shift is taken from each layer's current getInPoint() to its stored value, so
                    // undo lands on the recorded getInPoint() whatever the layer's position is now.
                    layer.shiftTime(diffList.get(i) - layer.getInPoint());
                }
            }
        });
    }

    public void orderByTop() {
        NotificationCenter.postNotification("AnimationStopPreview",null);
        if (layers == null || layers.size() < 1) {
            AppLogger.error(TAG,"selected layers is empty");
            return;
        }
        final List<Layer> movedLayers = new ArrayList<>(layers.size() - 1);
        final List<Double> diffList = new ArrayList<>(layers.size() - 1);
        Layer firstLayer = layers.get(0);
        // Chains layers in list order: each layer is shifted to begin where the previous one ends,
        // measured after the previous one has already been moved.
        for (int i = 1; i < layers.size(); i ++) {
            Layer layer = layers.get(i);
            double previousOut = firstLayer.getPlaybackEnd();
            firstLayer = layer;
            movedLayers.add(firstLayer);
            // The shift keeps its fractional part, and redo and undo replay that same value.
            double t = previousOut - firstLayer.getInPoint();
            // The layer is moved before its getPlaybackEnd() is read on the next pass, which is what lets each
            // layer follow the already moved one.
            firstLayer.shiftTime(t);
            diffList.add(t);
        }
        // Unlike the other actions, redo and undo here post no stop-preview notification.
        history.getRedoManager().add(new UserAction() {
            @Override
            public void perform() {
                int i = 0;
                for (Layer layer : movedLayers) {
                    layer.shiftTime(diffList.get(i));
                    i ++;
                }
            }

            @Override
            public void undo() {
                int i = 0;
                for (Layer layer : movedLayers) {
                    layer.shiftTime(-diffList.get(i));
                    i ++;
                }
            }
        });
    }

    public void orderByBottom() {
        NotificationCenter.postNotification("AnimationStopPreview",null);
        if (layers == null || layers.size() < 1) {
            AppLogger.error(TAG,"selected layers is empty");
            return;
        }
        final List<Layer> movedLayers = new ArrayList<>(layers.size() - 1);
        final List<Double> diffList = new ArrayList<>(layers.size() - 1);
        Layer firstLayer = layers.get(layers.size() - 1);
        // Same chaining as orderByTop but walking from the last layer back to the first; the last
        // layer is the fixed one.
        for (int i = layers.size() - 2; i >= 0; i --) {
            Layer layer = layers.get(i);
            double previousOut = firstLayer.getPlaybackEnd();
            firstLayer = layer;
            movedLayers.add(firstLayer);
            double diff = previousOut - firstLayer.getInPoint();
            // The exact double shift is applied here and stored, so redo and undo replay this
            // same move.
            firstLayer.shiftTime(diff);
            diffList.add(diff);
        }
        history.getRedoManager().add(new UserAction() {
            @Override
            public void perform() {
                int i = 0;
                for (Layer layer : movedLayers) {
                    layer.shiftTime(diffList.get(i));
                    i ++;
                }
            }

            @Override
            public void undo() {
                int i = 0;
                for (Layer layer : movedLayers) {
                    layer.shiftTime(-diffList.get(i));
                    i ++;
                }
            }
        });
    }

    /**
     * Set through setLayers before any button is tapped; null or empty makes every action log an
     * error and return.
     */
    public List<Layer> layers;
    /**
     * Only the constructor taking an EditorView sets this; the XML constructors leave it null, so
     * the actions would fail when recording history.
     */
    public EditorView history;

    @Override
    public Object getIdentifier() {
        return null;
    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public int getViewLayoutHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public View getView() {
        return this;
    }

    public void setLayers(List<Layer> layers) {
        this.layers = layers;
    }

    @Override
    public void setActive(boolean active) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }
}
