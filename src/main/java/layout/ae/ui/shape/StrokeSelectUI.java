/*
 * Small chooser screen for the stroke type. It inflates the stroke_select layout and wires three
 * views: the colour and gradient views run the runnables given by the caller, and the hide button
 * calls popUntil with this screen. Its lifecycle calls do nothing, and it can always be popped.
 */
package layout.ae.ui.shape;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import callbacks.EditorView;

import com.elrirel.R;

import ui.viewstack.ViewStack;

public class StrokeSelectUI extends FrameLayout implements ViewStack.Screen{

    public EditorView editor;
    /**
     * colorRun and gradientRun run on every click without popping this screen; the caller decides
     * what to pop.
     */
    public StrokeSelectUI(@NonNull Context context,EditorView editor, final Runnable colorRun, final Runnable gradientRun) {
        super(context);
        this.editor=editor;
        inflate(context,R.layout.stroke_select,this);
        ImageView hideBt=findViewById(R.id.hide_bt);
        hideBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.getSettings().popUntil(StrokeSelectUI.this);
            }
        });

        TextView color=findViewById(R.id.color);
        color.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                colorRun.run();
            }
        });

        TextView gradient=findViewById(R.id.gradient);
        gradient.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gradientRun.run();
            }
        });
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void setActive(boolean active) {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * Returns null as identifier, unlike ShapeListUI, which returns its layer.
     */
    @Override
    public Object getIdentifier() {
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getViewLayoutHeight() {
        // Returns the fixed value -1 instead of a measured height.
        return -1;
    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }
}
