/*
 * Sets a layer's playback speed between 1/8x and 8x on ruler positions 0 to 30: every 5 positions
 * the speed doubles, and positions in between interpolate linearly. initSpeedSteps fills the label
 * map and the position-to-speed table that both conversions read, so it runs before setUIBySpeed
 * first places the ruler. The ruler listener and the reset button set the speed through setSpeed,
 * which refreshes the labels and ruler from the layer, and then add a SpeedChangeAction to the
 * editor's redo manager. A checkbox writes the image layer's audio speed mode directly, with no
 * undo record.
 */
package layout.ae.ui.tools;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.elrirel.R;
import com.elrirel.utils.UserAction;
import com.tistory.dwfox.dwrulerviewlibrary.view.DWRulerSeekbar;
import com.tistory.dwfox.dwrulerviewlibrary.view.LineRulerView;

import app.analytics.LayerFeatureTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import callbacks.EditorView;

import app.util2.AppLogger;
import app.util2.TimeFormats;

public class SpeedAdjustUI extends FrameLayout implements ViewStack.Screen {
    public static final String TAG = "SpeedAdjustUI";
    public TextView layerTime2Text;
    public TextView layerTimeText;
    public TextView speedText;

    public Layer layer;
    public FrameLayout rulerContainer;

    public CheckBox imageModeCheckBox;


    public EditorView editor;

    /**
     * Keys exist only at 0, 5, …, 30; the ruler listener's a(int) returns speedLabels.get(value),
     * which is null for any other position.
     */
    public Map<Integer, String> speedLabels=new HashMap<>(7);
    /**
     * Each entry pairs a position range (start, end) with a speed range (low, high), e.g.
     * ((15,20),(1f,2f)); entries are in ascending order, and each speed range doubles the previous
     * one.
     */
    public List<Pair<Pair, Pair>> speedSteps=new ArrayList<>(7);

    public DWRulerSeekbar ruler;

    public SpeedAdjustUI(Context context, Layer layer, EditorView editor) {
        super(context);
        this.editor=editor;
        this.layer=layer;
        setupViews(context);
    }

    /**
     * Returns the width of the speed range whose start position equals r, or null when none does,
     * as for 30 or any position that is not a multiple of 5.
     */
    public Float getSpeedRange(int r){
        for(Pair<Pair,Pair> p:speedSteps){
            Pair positions=p.first;
            Pair speeds=p.second;
            if    ((Integer)positions.first==r){
                return (Float)speeds.second-(Float)speeds.first;

            }
        }
        return null;
    }
    public void setupViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.speed_adjust, this);
        ((ImageView) findViewById(R.id.hide_bt)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        initSpeedSteps();
        layerTime2Text = findViewById(R.id.layertime2);
        layerTimeText = findViewById(R.id.layertime);
        speedText = findViewById(R.id.speed);

        rulerContainer = (FrameLayout) findViewById(R.id.rulercontainer);
        ruler = new DWRulerSeekbar(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ruler.setLayoutParams(params);

        rulerContainer.addView(ruler);
        ruler.g(0, 30);
        imageModeCheckBox = findViewById(R.id.checkBox2);
        imageModeCheckBox.setChecked(getImageMode().isFastSpeedMode());
        imageModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    getImageMode().setAudioSpeedMode(1);
                } else {
                    getImageMode().setAudioSpeedMode(0);
                }

            }
        });

        setUIBySpeed(layer.getSpeed());
        ruler.setOnRulerListener(new LineRulerView.a_2() {
            @Override
            public String a(int value) {
                return speedLabels.get(value);
            }
        });

        findViewById(R.id.reset).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                resetSpeed();
            }
        });

        ruler.f(new DWRulerSeekbar.c_2() {
            // oldSpeed and position are per-gesture state shared by three overrides: c() captures
            // the layer speed and sets position to -1, b() stores the latest position, and a()
            // applies it.
            public float oldSpeed;
            public int position;

            @Override
            public void b(int value) {
                position = value;

            }

            @Override
            public void c() {
                oldSpeed = layer.getSpeed();
                position = -1;
            }

            @Override
            public void a() {
                // A position still at -1 means b() has not been called since c(), so nothing is
                // applied and no action is recorded.
                if (position < 0) {
                    return;
                }
                // The two ends are set directly, so getSpeedForPosition is never asked for
                // position 30, which has no range of its own.
                if (position >= 30) {
                    setSpeed(8);
                } else if (position <= 0) {
                    setSpeed(0.125f);
                } else {
                    float speed = getSpeedForPosition(position);
                    setSpeed(speed);
                }

                float newSpeed = layer.getSpeed();
                // The new speed is read from the layer after setSpeed; a change below 0.00001
                // records no action.
                if (Math.abs(newSpeed - oldSpeed) < 0.00001) {
                    return;
                }
                SpeedChangeAction action = new SpeedChangeAction(SpeedAdjustUI.this, layer, oldSpeed, newSpeed);
                editor.getRedoManager().add(action);
                LayerFeatureTracker.recordFeatureApplied(layer, "speed", action);
            }
        });

    }


    public void initSpeedSteps(){

            //position 0

        speedLabels.put(0,"1/8X");
        speedSteps.add(new Pair(new Pair(0,5),new Pair(0.125f,0.25f)));

        //position 5

        speedLabels.put(5,"1/4X");
        speedSteps.add(new Pair(new Pair(5,10),new Pair(0.25f,0.5f)));


        speedLabels.put(10,"1/2X");
        speedSteps.add(new Pair(new Pair(10,15),new Pair(0.5f,1f)));

        //position 15

        speedLabels.put(15,"1X");
        speedSteps.add(new Pair(new Pair(15,20),new Pair(1f,2f)));

        //position 20
        speedLabels.put(20,"2X");
        speedSteps.add(new Pair(new Pair(20,25),new Pair(2f,4f)));


        //position 25

        speedLabels.put(25,"4X");
        speedSteps.add(new Pair(new Pair(25,30),new Pair(4f,8f)));


        //position30
        speedLabels.put(30,"8X");

    }


    /**
     * One speed change. perform and undo go through the panel's setSpeed while the weakly held
     * panel is alive, so the ruler and labels follow; once it has been collected, only the layer's
     * speed is set.
     */
    public static class   SpeedChangeAction extends UserAction {
        public WeakReference<SpeedAdjustUI> uiRef;
        public float oldSpeed;
        public float newSpeed;
        public Layer layer;

        public SpeedChangeAction(SpeedAdjustUI ui, Layer layer, float oldSpeed, float newSpeed) {
            this.uiRef = new WeakReference<>(ui);
            this.layer = layer;
            this.oldSpeed = oldSpeed;
            this.newSpeed = newSpeed;
        }

        @Override
        public void perform() {

            SpeedAdjustUI ui = uiRef.get();
            if (ui != null) {
                ui.setSpeed(newSpeed);
            } else {
                layer.setSpeed(newSpeed);
            }
        }

        @Override
        public void undo() {
            SpeedAdjustUI ui = uiRef.get();
            if (ui != null) {
                ui.setSpeed(oldSpeed);
            } else {
                layer.setSpeed(oldSpeed);
            }
        }
    }
    public void dismiss(){
        editor.getSettings().popIfTop(SpeedAdjustUI.this);
    }
    @Override
    public Object getIdentifier() {
        return layer;
    }
    /**
     * The cast means the panel works only on an ImageLayer; any other layer type makes this throw
     * ClassCastException.
     */
    public ImageLayer getImageMode(){
        return (ImageLayer) layer;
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
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void setActive(boolean b) {

    }

    @Override
    public void onDestroy() {

    }



    /**
     * Maps a speed to a ruler position from 0 to 30.
     * If value is in [xi,xi+1) then it is linearly mapped to (rxi,rxi+1);
     * values above the last range are extrapolated from the last range.
     */
    public int speedToRulerPosition(float value) {

        // After the loop, p must hold the last entry for the extrapolation below, so this relies
        // on initSpeedSteps having filled speedSteps.
        Pair<Pair, Pair> p = null;
        Iterator<Pair<Pair, Pair>> iterator = speedSteps.iterator();
        while (iterator.hasNext()) {
            p = iterator.next();
            Pair positions = p.first;
            Pair speeds = p.second;
            // Worked case: 1.5 lies in [1, 2), so acc is 0.5 and the position is 15 + 0.5 × 5 =
            // 17.5, truncated to 17.
            if (value >= (Float) speeds.first && value <  (Float) speeds.second) {
                float acc=(value-(Float) speeds.first)/((Float) speeds.second-(Float) speeds.first);
                return (int) ((Integer) positions.first+ acc*((Integer)positions.second-(Integer) positions.first));
            }
        }
        Pair positions = p.first;
        Pair speeds = p.second;
        // Speeds at or above 8 fall outside every half-open range and are extrapolated from the
        // last one: 8 gives 25 + 1 × 5 = 30, and 16 gives 25 + 3 × 5 = 40. Speeds below 0.125 fall
        // through to 0.
        if(value>=(Float) speeds.second){
            float acc=(value-(Float) speeds.first)/((Float) speeds.second-(Float) speeds.first);
            return (int) ((Integer) positions.first+ acc*((Integer)positions.second-(Integer) positions.first));
        }


        return 0;
    }


    public float getSpeedForPosition(int value) {
        //floor value of 5
        int bv=(value/5)*5;
        Float sr=getSpeedRange(bv);
        if(sr!=null){
            // Each range's width equals its lower speed bound, so the width also serves as the
            // base: 17 gives 1 + 1 × 2/5 = 1.4, and 29 gives 4 + 4 × 4/5 = 7.2.
            return sr+sr*(value-bv)/(5.0f);
        }else{
            AppLogger.error(TAG, "illegal base speed:%d,value:%d", bv, value);
        }
        // Reached only when no range starts at bv, for example at position 30; the error is logged
        // and 1x is returned.
        return 1.0f;
    }

    public void resetSpeed() {
        float oldSpeed = layer.getSpeed();
        // Only a speed that is not exactly 1 is reset and recorded, so pressing reset at 1x adds
        // nothing to the redo history.
        if (oldSpeed != 1) {
            setSpeed(1);
            SpeedChangeAction action = new SpeedChangeAction(SpeedAdjustUI.this, layer, oldSpeed, 1);
            editor.getRedoManager().add(action);
            LayerFeatureTracker.recordFeatureApplied(layer, "speed", action);
        }


    }


    /**
     * Every speed change made from this panel, including undo and redo while the panel is alive,
     * passes through here, so the labels and ruler follow the layer.
     */
    public void setSpeed(float value) {
        layer.setSpeed(value);
        setUIBySpeed(value);
    }

    /**
     * The value argument is not used for display; everything is re-read from the layer after setSpeed,
     * so the labels show what the layer accepted.
     */
    public void setUIBySpeed(float value) {
        layerTimeText.setText(TimeFormats.formatDurationLocalized(layer.getInOutDuration(), getContext()));
        // Three decimals are shown, e.g. 1.4 appears as 1.400; String.format uses the default
        // locale, so the decimal separator can vary.
        speedText.setText(String.format("%.3f", layer.getSpeed()));
        layerTime2Text.setText(TimeFormats.formatDurationLocalized(getImageMode().getDurationInSpeed(),getContext()));
        int r = speedToRulerPosition(layer.getSpeed());
        ruler.setValue(r);
    }
}
