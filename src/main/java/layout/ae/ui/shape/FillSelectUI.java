/*
 * Shows a small chooser screen between solid color fill and gradient fill, reusing the
 * stroke_select layout with fill title and button texts. The two buttons only run the Runnables
 * given by the caller, and the hide button pops the editor's settings stack down to this screen.
 * The lifecycle methods are empty, and the screen is always ready to pop.
 */
package layout.ae.ui.shape;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import callbacks.EditorView;

import com.elrirel.R;

import ui.viewstack.ViewStack;

public class FillSelectUI extends FrameLayout implements ViewStack.Screen {
    public EditorView ev;

    /**
     * Both Runnables are run without a null check, so callers must pass non-null ones; editorView
     * is captured by the hide listener as well as stored in ev.
     */
    public FillSelectUI(@NonNull Context context, EditorView editorView, Runnable onColorClick, Runnable onGradientClick) {
        super(context);
        ev = editorView;
        inflate(context, R.layout.stroke_select, this);
        TextView titleView = findViewById(R.id.title_textview);
        titleView.setText(R.string.filltitle);
        ImageView hideBtn = findViewById(R.id.hide_bt);
        hideBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                editorView.getSettings().popUntil(FillSelectUI.this);
            }
        });
        TextView colorButton = findViewById(R.id.color);
        colorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onColorClick.run();
            }
        });
        colorButton.setText(R.string.colorfill);


        TextView gradientBtn = findViewById(R.id.gradient);
        gradientBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onGradientClick.run();
            }
        });
        gradientBtn.setText(R.string.gradientfill);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void setActive(boolean isActive) {

    }

    @Override
    public void onDestroy() {

    }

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
        // Takes the full height offered by the view stack.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public void onResume() {

    }
}
