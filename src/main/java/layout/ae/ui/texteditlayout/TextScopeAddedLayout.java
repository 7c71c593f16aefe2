/*
 * A full-height editing screen for one text layer's ranges. A ScopeAdapter fills a RecyclerView
 * with those ranges. Menu taps go to an AnimationListener and the hide button goes to a
 * HideListener. Adding a range with the adapter's add control, and removing one through
 * ScopeListener, both record actions on the editor's undo manager. Those actions zoom the timeline
 * back to the layer time captured when they were made. While the screen is active its layer is
 * hidden in the editor, and onDestroy deselects it and shows it again.
 */
package layout.ae.ui.texteditlayout;

import app.animation.animatable.AnimatableTextProperties;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.async.HideListener;
import app.keyframe.ScopeAdapter;
import app.ui.ToastUtils;

import callbacks.EditorView;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.elrirel.R;
import com.elrirel.utils.UserAction;

import app.apprentice.FinishCallback;

import java.util.ArrayList;
import java.util.List;

import layout.common.recycleview.ExpandStaggeredManager;

/**
 * 文字范围编辑页面
 */
public class TextScopeAddedLayout extends FrameLayout implements ViewStack.Screen {

    public ImageView hideButton;
    public HorizontalScrollView menuScroll;
    public TextView varyText, updateText, colorText, gradualText, spacingText;
    public FrameLayout assistView;
    /**
     * The layer being edited. ScopeListener, DelayedAddAction and the undo actions read it at call
     * time to check whether the layer they captured is still the one shown.
     */
    public Layer layer;
    public HideListener hideListener;
    public AnimationListener animationListener;
    /**
     * Supplies the undo manager, timeline zoom, layer visibility and selection, and the settings
     * stack used by the stroke editor.
     */
    public EditorView videoEditor;

    public RecyclerView scopeRecyclerView;
    /**
     * Shared with ScopeListener and the undo actions, which add and remove rows in it directly.
     */
    public ScopeAdapter scopeAdapter;


    /**
     * The layer must be set before initViews, because initScopeList casts it to TextLayer and reads its
     * default range. A layer that is not a TextLayer throws ClassCastException.
     */
    public TextScopeAddedLayout(Context context, Layer layer, EditorView videoEditor) {
        super(context);
        this.layer = layer;
        this.videoEditor = videoEditor;
        // initViews must come first so the adapter exists when setmLayer hands it the layer's Rb
        // list. initScopeList has already added the Xb value before that.
        initViews();
        setmLayer(this.layer);
    }

    public TextScopeAddedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TextScopeAddedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * One listener serves every view from getButtons. Each id branch calls its callback only when
     * that listener is set, so taps before setAnimationListener or setOnClickHideListener do
     * nothing.
     */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.hide_bt) {
                if (hideListener != null) {
                    hideListener.onHide();
                }
                return;
            }
            else if (id == R.id.vary_text) {
                if (animationListener != null) {
                    animationListener.onVaryClick();
                }
                return;
            }
            else if (id == R.id.update_text) {
                if (animationListener != null) {
                    animationListener.onUpdateClick();
                }
                return;
            }
            else if (id == R.id.color_text) {
                if (animationListener != null) {
                    animationListener.onColorClick();
                }
                return;
            }
            else if (id == R.id.gradual_text) {
                if (animationListener != null) {
                    animationListener.onGradualClick();
                }
                return;
            }
            else if (id == R.id.spacing_text) {
                if (animationListener != null) {
                    animationListener.onSpacingClick();
                }
                return;
            }
        }
    };

    private void initViews() {
        inflate(getContext(), R.layout.video_editor_textscope_added_layout, this);
        hideButton = findViewById(R.id.hide_bt);
        menuScroll = findViewById(R.id.menu_ly);
        varyText = findViewById(R.id.vary_text);
        updateText = findViewById(R.id.update_text);
        colorText = findViewById(R.id.color_text);
        gradualText = findViewById(R.id.gradual_text);
        spacingText = findViewById(R.id.spacing_text);

        assistView = findViewById(R.id.assist_view);

        // This second color view is not in getButtons. It opens the stroke editor instead of
        // notifying the AnimationListener.
        findViewById(R.id.color_text2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showStrokeEditor();
            }
        });

        initScopeList();

        // This loop has to run after the findViewById calls, because getButtons returns those
        // fields.
        for (View button : getButtons()) {
            button.setOnClickListener(buttonClickListener);
        }

    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getViewLayoutHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public Object getIdentifier() {
        // The screen is identified by its layer, so two screens for the same layer return the same
        // identifier.
        return this.layer;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        // Undoes what setActive does: the layer is deselected and made visible again in the
        // editor.
        videoEditor.getVideoEditView().setLayerSelected(this.layer, false);
        videoEditor.setLayerVisible(this.layer, true);
    }

    @Override
    public void setActive(boolean b) {
        // The argument is not read. Every call hides the layer in the editor.
        videoEditor.setLayerVisible(this.layer, false);
    }

    public void initScopeList() {
        this.scopeRecyclerView = findViewById(R.id.added_scope_body);
        final ExpandStaggeredManager manager = new ExpandStaggeredManager(1, 0);
        scopeRecyclerView.setLayoutManager(manager);
        scopeAdapter = new ScopeAdapter(getContext());
        final TextLayer textLayer = (TextLayer) layer;
        final AnimatableTextProperties defaultRange = textLayer.Xb();
        scopeAdapter.addRange(defaultRange);
        scopeRecyclerView.setAdapter(scopeAdapter);
        // When the adapter's add control finishes, the Qa(0, 100, 0) result becomes a new row, the
        // AnimationListener is told, and an undo entry is recorded.
        scopeAdapter.setOnAddListener(new FinishCallback() {
            @Override
            public void onFinish() {
                // ADDED ITEM.
                AnimatableTextProperties newRange = ((TextLayer) layer).Qa(0, 100, 0);
                scopeAdapter.addRange(newRange);
                if (animationListener != null) {
                    animationListener.onScopeUpdated();
                }
                // The layer and its composition time are captured now. Redo and undo then act on
                // this layer and zoom back to this time even if another layer is shown later.
                final double duration = layer.getCompositionTime();
                final Layer currentLayer = layer;
                // A one-slot array lets the anonymous action replace the range each time perform
                // runs, because captured locals must be effectively final. undo then removes
                // whichever range perform stored last.
                final AnimatableTextProperties[] newRange2 = {newRange};
                videoEditor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        videoEditor.setZoom(currentLayer.toTimelineTime(duration));
                        AnimatableTextProperties newRange = ((TextLayer) currentLayer).Qa(0, 100, 0);
                        newRange2[0] = newRange;
                        // The row is added only when the captured layer is still the one on
                        // screen.
                        if (currentLayer.equals(layer)) {
                            scopeAdapter.addRange(newRange);
                        }
                    }

                    @Override
                    public void undo() {
                        videoEditor.setZoom(currentLayer.toTimelineTime(duration));
                        ((TextLayer) currentLayer).Jd(newRange2[0]);
                        scopeAdapter.removeRange(newRange2[0]);
                    }
                });
            }
        });
        // From here on, ScopeListener handles row clicks and removals, reaching layer and
        // scopeAdapter through this layout.
        scopeAdapter.setScopeListener(new ScopeListener(this));
    }

    public void setAnimationListener(AnimationListener listener) {
        this.animationListener = listener;
    }

    public void setOnClickHideListener(HideListener listener) {
        this.hideListener = listener;
    }

    public void setOnSelectShapeListener(ShapeSelectListener listener) {
    }

    /**
     * Replaces the layer and hands its Rb list to setRanges, even when that list is null. Only a
     * non-empty list has its first entry passed to Ye, the same call a row click makes.
     */
    public void setmLayer(Layer layer) {
        this.layer = layer;
        final TextLayer textLayer = (TextLayer) layer;
        List<AnimatableTextProperties> list = textLayer.Rb();
        scopeAdapter.setRanges(list);
        if (list != null && list.size() > 0) {
            textLayer.Ye(list.get(0));
        }
    }

    /**
     * Stroke editing needs hasVolume() to be true. Otherwise the user only sees a short toast.
     */
    public void showStrokeEditor() {
        if (!layer.hasVolume()) {
            ToastUtils.showShortToast(getContext(), R.string.strokeneedthickness);
            return;
        }
        TextLayer textLayer = (TextLayer) layer;
        // The editor is built from the layer and its mc and lc values, then pushed on the editor's
        // settings stack.
        final StrokeTextureUI ui = new StrokeTextureUI(getContext(), layer, textLayer.mc(), textLayer.lc(), videoEditor);
        videoEditor.getSettings().push(ui);
    }

    /**
     * onScopeUpdated fires only when a row is added with the adapter's add control, not when undo
     * or redo changes the list.
     */
    public interface AnimationListener {
        void onColorClick();
        void onScopeUpdated();
        void onSpacingClick();
        void onUpdateClick();
        void onVaryClick();
        void onGradualClick();
    }

    public interface ShapeSelectListener {

    }

    /**
     * Returns a new list on each call holding the hide button and the five menu views. The entries
     * are null until initViews has looked them up.
     */
    public List<View> getButtons() {
        List<View> views = new ArrayList<>();
        views.add(hideButton);
        views.add(varyText);
        views.add(updateText);
        views.add(colorText);
        views.add(gradualText);
        views.add(spacingText);
        return views;
    }
}
