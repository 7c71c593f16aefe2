/*
 * Shows an editing menu for one keyframe on a layer track. Button presses are passed to an
 * IEditMenuAction listener together with the current key and holder. The speed button opens a
 * curve editor for the keyframe's easing. While that editor is open, a notification observer on
 * the keyframe copies changed control points back into it, and the observer is removed when the
 * editor hides. Curve drags are applied to the layer at once; when a drag ends, the change is
 * recorded as an undoable MoveKeyFrameAction holding the interpolators from before and after the
 * drag. Presses do nothing until setiEditMenuAction supplies a listener, because every handler
 * checks it for null.
 */
package layout.ae.ui.animationassistlayout;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;

import analytics.NotificationCenter;
import app.async.HideListener;
import app.util2.ThreadPools;
import callbacks.EditorView;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.InterpolatorItem;
import com.airbnb.lottie.value.Keyframe;
import com.elrirel.R;
import com.elrirel.utils.UserAction;
import com.elrirel.utils.undos.ViewBaseImpl;

import java.lang.ref.WeakReference;
import java.util.Map;

import layout.ae.ui.view.DrawCubicView;
import layout.ae.ui.view.KeyFrameItemView;
import layout.ae.ui.view.KeyframeSpeedUI;

import org.jetbrains.annotations.NotNull;

public class EditKeyFrameMenuLayout extends ViewBaseImpl {

    public String keyFrameKey;
    public TextView moveLeftText;
    public TextView moveRightText;
    public TextView updateText;
    public TextView deleteText;
    public TextView cancelText;
    public KeyFrameItemView.KeyframeHolder keyFrameItem;

    public IEditMenuAction actionListener;
    public EditorView editor;
    /**
     * Held weakly so the curve editor can be released once it is popped. The hide callback sets it
     * to null, which the observer reads as no editor being open.
     */
    public WeakReference<KeyframeSpeedUI> speedUiRef;
    /**
     * Passed to every layer.setKeyframeInterpolator call and into each undo action, so all edits
     * target the same track.
     */
    public int trackIndex;

    public Layer layer;

    /**
     * All fields are stored before initViews runs, because the handlers created there read these
     * fields when they fire.
     */
    public EditKeyFrameMenuLayout(@NonNull Context context, EditorView view, int track, String key, KeyFrameItemView.KeyframeHolder keyFrame, Layer layer) {
        super(context, null, 0);
        keyFrameKey = key;
        keyFrameItem = keyFrame;
        editor = view;
        this.trackIndex = track;
        this.layer = layer;
        initViews();
    }

    /**
     * Notifications for the observed keyframe may arrive on any thread, so the work is posted to
     * the UI thread before the editor is touched.
     */
    public NotificationCenter.ObjectObserver keyFrameListener= new NotificationCenter.ObjectObserver() {
        @Override
        public void onObjectNotification(Object object, Map<String, Object> userInfo) {
            ThreadPools.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    KeyframeSpeedUI speedUI = speedUiRef != null ? speedUiRef.get() : null;
                    if (speedUI == null) {
                        return;
                    }
                    InterpolatorItem item =keyFrameItem.getKeyframe().getInterpolator();
                    PointF ctr0 = item.getCtr0();
                    PointF ctr1 = item.getCtr1();
                    // Interpolators without path control points give null here; in that case the
                    // editor is left unchanged.
                    if (ctr0 == null || ctr1 == null) {
                        return;
                    }
                    // New points are pushed only when they differ from what the editor already
                    // shows, so an unchanged interpolator causes no update.
                    if (!speedUI.getCtr0().equals(ctr0) || !speedUI.getCtr1().equals(ctr1)) {
                        speedUI.setCtrPoints(ctr0, ctr1);
                    }
                }
            });
        }
    };

    /**
     * Inflates the layout into this view, binds the buttons and attaches their handlers. Each
     * handler reads keyFrameKey and keyFrameItem when it fires, so setKeyFrame retargets every
     * button without rebinding.
     */
    private void initViews() {
        inflate(getContext(), R.layout.video_editor_key_editmenu_layout, this);

        updateText = findViewById(R.id.update_text);
        deleteText = findViewById(R.id.delete_text);
        cancelText = findViewById(R.id.cancel_text);
        moveLeftText = findViewById(R.id.moveleft);
        moveRightText = findViewById(R.id.moveright);

        refresh();

        // For a held press, the begin, repeat and end callbacks are routed to beginEdit,
        // commitLeft and previewLeft on the listener.
        moveLeftText.setOnTouchListener(new RepeatTouchListener(new PressListener() {
            @Override
            public void onBegin() {
                if (actionListener != null) {
                    actionListener.beginEdit(keyFrameKey, keyFrameItem);
                }
            }

            @Override
            public void onRepeat() {
                if (actionListener != null) {
                    actionListener.commitLeft(keyFrameKey, keyFrameItem);
                }
            }

            @Override
            public void onEnd() {
                if (actionListener != null) {
                    actionListener.previewLeft(keyFrameKey, keyFrameItem);
                }
            }
        }));

        moveRightText.setOnTouchListener(new RepeatTouchListener(new PressListener() {
            @Override
            public void onBegin() {
                if (actionListener != null) {
                    actionListener.beginEdit(keyFrameKey, keyFrameItem);
                }
            }

            @Override
            public void onRepeat() {
                if (actionListener != null) {
                    actionListener.commitRight(keyFrameKey, keyFrameItem);
                }
            }

            @Override
            public void onEnd() {
                if (actionListener != null) {
                    actionListener.previewLeft(keyFrameKey, keyFrameItem);
                }
            }
        }));

        updateText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.updateKeyFrame(keyFrameKey, keyFrameItem);
                }
            }
        });

        deleteText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.deleteKeyFrame(keyFrameKey, keyFrameItem);
                }
            }
        });

        cancelText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.cancelEdit(keyFrameKey);
                }
            }
        });

        // The speed button has no field; it is looked up only here, to attach its handler.
        findViewById(R.id.speed).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpeedDialog();
            }
        });
    }

    /**
     * Returns early when there is no holder or keyframe. Control points are read only when the
     * interpolator wraps a PathInterpolator; otherwise the editor is built with null points. The
     * observer is registered before the editor is pushed and removed in onHide, so each opening of
     * the editor adds keyFrameListener once and removes it once.
     */
    public void showSpeedDialog(){
        if (keyFrameItem == null || keyFrameItem.getKeyframe() == null) {
            return;
        }
        InterpolatorItem interpolator = keyFrameItem.getKeyframe().getInterpolator();
        PointF ctr0 = null;
        PointF ctr1 = null;
        if (interpolator.interpolator instanceof PathInterpolator) {
            ctr0 = interpolator.getCtr0();
            ctr1 = interpolator.getCtr1();
        }
        //显示编辑界面
        KeyframeSpeedUI speedUI = new KeyframeSpeedUI(editor.getActivity(), editor, ctr0, ctr1);
        speedUiRef = new WeakReference<>(speedUI);
        NotificationCenter.observeObject(keyFrameItem.getKeyframe(), keyFrameListener);
        speedUI.setPopAction(new HideListener() {
            @Override
            public void onHide() {
                speedUiRef = null;
                NotificationCenter.removeObjectObserver(keyFrameListener);
            }
        });

        speedUI.setOnPathListner(new DrawCubicView.PathListener() {

            // Set in onBegin so that onEnd can record the state from before the drag. It stays
            // null if onEnd arrives without a preceding onBegin.
            InterpolatorItem startInterpolator;
            @Override
            public void onEnd() {
                // For example, dragging a linear curve into an ease-in gives startInterpolator as
                // the linear one and end as the ease-in. The action built from them reapplies end
                // on perform and restores the linear one on undo.
                InterpolatorItem end =keyFrameItem.getKeyframe().getInterpolator();
                MoveKeyFrameAction moveAction = new MoveKeyFrameAction(layer, keyFrameItem.getKeyframe(),
                        trackIndex, startInterpolator, end);
                editor.getRedoManager().add(moveAction);
            }

            @Override
            public void onChanged(@NotNull PointF p0, @NotNull PointF ctr0, @NotNull PointF ctr1, @NotNull PointF keyTime) {
                // Each change builds a new interpolator from the two control points and applies it
                // right away, so the animation follows the drag. No history entry is made until
                // onEnd.
                InterpolatorItem interpolatorItem = InterpolatorItem.fromPath(ctr0,ctr1);
                layer.setKeyframeInterpolator(keyFrameItem.getKeyframe(), interpolatorItem, trackIndex);
            }

            @Override
            public void onBegin() {
                startInterpolator = keyFrameItem.getKeyframe().getInterpolator();
            }


        });
        // The editor is shown only after its listeners are attached, so no drag can happen before
        // onBegin and onEnd are in place.
        editor.getSettings().pushView(speedUI);
    }

    public void refresh() {

    }

    /**
     * Retargets the menu to another keyframe. The observer also reads keyFrameItem when it fires,
     * so after a switch it compares against the new holder's interpolator.
     */
    public void setKeyFrame(String key, KeyFrameItemView.KeyframeHolder keyFrame) {
        keyFrameKey = key;
        keyFrameItem = keyFrame;
        refresh();
    }

    public void setiEditMenuAction(IEditMenuAction actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Callbacks the host implements. Every method except cancelEdit receives both the key and the
     * holder that are current when the button fires; cancelEdit receives only the key.
     */
    public interface IEditMenuAction {

        void beginEdit(String keyFrameKey, KeyFrameItemView.KeyframeHolder keyFrameItem);

        void updateKeyFrame(String keyFrameKey, KeyFrameItemView.KeyframeHolder keyFrameItem);
        //移动关键帧
        void previewLeft(String keyFrameKey, KeyFrameItemView.KeyframeHolder keyFrameItem);
        //取消关键帧操作
        void cancelEdit(String keyFrameKey);
        //提交
        void commitLeft(String keyFrameKey, KeyFrameItemView.KeyframeHolder keyFrameItem);
        void commitRight(String keyFrameKey, KeyFrameItemView.KeyframeHolder keyFrameItem);

        void deleteKeyFrame(String key, KeyFrameItemView.KeyframeHolder item);
    }

    /**
     * Undo record for one interpolator change. perform sets newInterpolator and undo sets
     * oldInterpolator, both on the same keyframe and track.
     */
    public static class MoveKeyFrameAction extends UserAction {
        public final Layer layer;
        public final Keyframe keyframe;
        public final InterpolatorItem oldInterpolator;
        public final InterpolatorItem newInterpolator;
        public final int trackIndex;

        /**
         * In this constructor the track index comes before the two interpolators, unlike the order
         * of the fields above.
         */
        public MoveKeyFrameAction(Layer layer, Keyframe keyframe, int trackindex,
                   InterpolatorItem oldInterpolator, InterpolatorItem newInterpolator) {
            this.layer = layer;
            this.keyframe = keyframe;
            this.oldInterpolator = oldInterpolator;
            this.newInterpolator = newInterpolator;
            this.trackIndex = trackindex;
        }

        @Override
        public void perform() {
            layer.setKeyframeInterpolator(keyframe, newInterpolator, trackIndex);
        }

        @Override
        public void undo() {
            layer.setKeyframeInterpolator(keyframe, oldInterpolator, trackIndex);
        }
    }
}
