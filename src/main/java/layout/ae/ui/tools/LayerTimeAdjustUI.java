/*
 * Lets the user trim a layer's in and out points with two seek bars while keeping the time labels,
 * the duration labels and the editor zoom in step. During a drag, each progress change writes
 * straight to the layer. The value at drag start is captured in onStartTracking, and on release a
 * TimeAdjustAction holding the before and after values is added to the editor's redo manager. That
 * action restores the values on perform or undo and, if the panel still exists, calls refresh to
 * re-read the layer into the bars and labels.
 */
package layout.ae.ui.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.model.layer.Layer;
import com.elrirel.R;
import com.elrirel.utils.UserAction;

import java.lang.ref.WeakReference;

import layout.common.SeekBarWithAddAndMinus;
import layout.maker.myseekbar.MySeekBar;

import callbacks.EditorView;

import app.util2.TimeFormats;

public class LayerTimeAdjustUI  extends FrameLayout implements ViewStack.Screen {
    public SeekBarWithAddAndMinus startSeekBar;
    public SeekBarWithAddAndMinus endSeekBar;
    public TextView layerDurationView;
    public TextView projectDurationView;
    public TextView startTimeView;
    public TextView endTimeView;
    public ImageView hideButton;

    public EditorView editor;
    public Layer layer;

    public LayerTimeAdjustUI(Context context, Layer layer, EditorView editor) {
        super(context);
        this.layer = layer;
        this.editor=editor;
        setup(context);
    }

    private void setup(Context context) {
        LayoutInflater.from(context).inflate(R.layout.trim_video, this);
        hideButton=findViewById(R.id.hide_bt);
        hideButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                editor.getSettings().popIfTop(LayerTimeAdjustUI.this);
            }
        });

        startTimeView = (TextView) findViewById(R.id.start_time);
        endTimeView = (TextView) findViewById(R.id.end_time);
        startSeekBar = (SeekBarWithAddAndMinus) findViewById(R.id.start_seekbar);
        endSeekBar = (SeekBarWithAddAndMinus) findViewById(R.id.end_seekbar);
        projectDurationView = (TextView) findViewById(R.id.projectduration);
        layerDurationView = (TextView) findViewById(R.id.layerduration);

        double duration = layer.getInOutDuration();
        // The project end time is truncated to a whole number before display and before the start
        // bar's limit is derived from it, e.g. 10000.6 becomes 10000.
        double projectDuration = (long) layer.getComposition().getEndTime();
        projectDurationView.setText(TimeFormats.formatDurationLocalized(projectDuration, context));
        layerDurationView.setText(TimeFormats.formatDurationLocalized(duration, context));

        double startTime = layer.getInPoint();
        // endTime is the playback end, not the raw out point; the end bar and end label show this
        // value, while the undo records below store getOutPoint values.
        double endTime = layer.getPlaybackEnd();
        // Upper bound for the start bar: the project length minus layer.getComposition().getFrameDuration(). Truncated to a
        // whole number.
        long allLayedMaxtime = (long) (projectDuration - layer.getComposition().getFrameDuration());
        startSeekBar.setMinAndMaxValue(0, allLayedMaxtime, layer.getFrameDuration());
        startSeekBar.setValue(startTime);
        startTimeView.setText(TimeFormats.formatMillisAsHms(startTime));

        startSeekBar.setOnSeekBarChangeListener(new MySeekBar.MySeekBarListener() {

            // startInFrame holds the in point at drag start, and latestInFrame holds the in point
            // the layer last kept during the drag; both feed the undo record on release.
            private double startInFrame;
            private double latestInFrame;

            @Override
            public void onStopTracking(float endValue) {
                //end seek
                //add action only when seek bar released
                TimeAdjustAction action = new TimeAdjustAction(layer, LayerTimeAdjustUI.this, startInFrame, layer.getOutPoint(), latestInFrame, layer.getOutPoint());
                editor.getRedoManager().add(action);
            }

            @Override
            public void onStartTracking() {
                //start seek
                startInFrame = layer.getInPoint();
                // Resetting latestInFrame here means a press released without any progress change
                // records the same from and to value.
                latestInFrame = startInFrame;
            }

            @Override
            public void onProgressChanged(float f) {
                // Negative values are clamped to 0. Values at or past layer.getPlaybackEnd() are replaced by
                // layer.getLastFrameTime() before conversion.
                if (f < 0) {
                    f = 0;
                } else if (f >= layer.getPlaybackEnd()) {
                    f = (float) layer.getLastFrameTime();
                }


                // The raw bar value is snapped to the composition's frame grid first and then
                // clamped to the layer's time before it is set.
                double frame = editor.getComposition().snapToFrame(f);
                double t = layer.clampToLayerTime(frame);

                layer.setInPoint(t);
                // The in point is read back from the layer rather than taken from t, so the label,
                // the zoom and the undo record use whatever value the layer kept.
                latestInFrame = layer.getInPoint();
                startTimeView.setText(TimeFormats.formatMillisAsHms(latestInFrame));
                editor.setZoom(latestInFrame);
                updateDurationLabels();

            }
        });




        //////END TIME
        endSeekBar.setMinAndMaxValue(layer.getComposition().getFrameDuration(), (int) (duration * 1.5), layer.getFrameDuration());
        // The range set just above spans one composition frame up to 1.5 times the layer's in/out
        // duration, read once at setup and truncated to int (a duration of 4000 gives 6000); it is
        // not recomputed later.
        endSeekBar.setValue(endTime);
        endTimeView.setText(TimeFormats.formatMillisAsHms(layer.getPlaybackEnd()));

        endSeekBar.setOnSeekBarChangeListener(new MySeekBar.MySeekBarListener() {
            // startOutTime keeps the out point at drag start, which becomes the from end value of
            // the undo record.
            private double startOutTime;

            @Override
            public void onStopTracking(float endValue) {
                //end seek, add action in redo
                TimeAdjustAction action = new TimeAdjustAction(layer, LayerTimeAdjustUI.this, layer.getInPoint(), startOutTime, layer.getInPoint(), layer.getOutPoint());
                editor.getRedoManager().add(action);
            }

            @Override
            public void onStartTracking() {
                //start seek
                startOutTime = layer.getOutPoint();
            }

            @Override
            public void onProgressChanged(float f) {

                // Values below layer.getComposition().getFrameDuration() are raised to it, and values below layer.getInPoint() move
                // to getInPoint plus that same amount.
                if (f < layer.getComposition().getFrameDuration()) {
                    f = (float) layer.getComposition().getFrameDuration();
                } else if (f < layer.getInPoint()) {
                    // Worked case: with a frame duration of 33.3 and an in point of 2000, a value
                    // of 1500 passes the first test and becomes 2033.3, one frame after the in
                    // point.
                    f = (float) (layer.getInPoint() + layer.getComposition().getFrameDuration());
                }


                double frame = editor.getComposition().snapToFrame(f);
                double t = layer.clampToLayerTime(frame);


                layer.setOutPoint(t);
                // After setOutPoint, the zoom uses the layer's last frame time while the label
                // shows the playback end, and both values are re-read from the layer.
                double zoomTime = layer.getLastFrameTime();
                endTimeView.setText(TimeFormats.formatMillisAsHms(layer.getPlaybackEnd()));
                editor.setZoom(zoomTime);

                updateDurationLabels();
            }
        });
    }


    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void setActive(boolean active) {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * Re-reads the in point and the playback end from the layer and pushes them into the labels
     * and both bars; TimeAdjustAction calls this after perform and undo.
     */
    public void refresh(){
        updateDurationLabels();
        double inTime = layer.getInPoint();
        double outTime = layer.getPlaybackEnd();
        startTimeView.setText(TimeFormats.formatMillisAsHms(inTime));
        endSeekBar.setValue(outTime);
        endTimeView.setText(TimeFormats.formatMillisAsHms(outTime));
        startSeekBar.setValue(inTime);
    }

    public void updateDurationLabels() {
        projectDurationView.setText(TimeFormats.formatLocalizedDuration3((long) layer.getComposition().getEndTime(), getContext()));
        layerDurationView.setText(TimeFormats.formatDurationLocalized(layer.getInOutDuration(),getContext()));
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
        // -1 equals ViewGroup.LayoutParams.MATCH_PARENT.
        return -1;
    }

    public static class TimeAdjustAction extends UserAction{
        /**
         * The weak reference does not keep the panel from being garbage collected; once it is
         * gone, perform and undo still change the layer but skip refresh.
         */
        public WeakReference<LayerTimeAdjustUI> viewRef;
        public double fromStart;
        public double fromEnd;
        public double toStart;
        public double toEnd;
        public Layer layer;
        public TimeAdjustAction(Layer layer,LayerTimeAdjustUI view, double fromStart, double fromEnd, double toStart, double toEnd){
            viewRef=new WeakReference<>(view);
            this.layer=layer;
            this.fromStart=fromStart;
            this.fromEnd=fromEnd;
            this.toStart=toStart;
            this.toEnd=toEnd;
        }
        @Override
        public void perform() {
            // Each setter runs only when the stored value differs, and the in point is applied
            // before the out point, in both perform and undo.
            if (layer.getInPoint() != toStart)
                layer.setInPoint(toStart);
            if (layer.getOutPoint() != toEnd)
                layer.setOutPoint(toEnd);
            LayerTimeAdjustUI view=viewRef.get();
            if(view!=null){
                view.refresh();
            }
        }

        @Override
        public void undo() {
            if (layer.getInPoint() != fromStart){
                layer.setInPoint(fromStart);
            }
            if (layer.getOutPoint() != fromEnd){
                layer.setOutPoint(fromEnd);
            }
            LayerTimeAdjustUI view=viewRef.get();
            if(view!=null){
                view.refresh();
            }
        }
    }
}
