package layout.ae.ui.motionpath;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util2.AppUtils;

import layout.ae.ui.view.motionpath.MotionPathEditView;

/**
 * Plane switch of the motion path panel for 3D layers: the path is edited in the XY, XZ or YZ
 * plane, or in the free 3D view, which the last button turns back to its default angle.
 */
public class MotionPath3DControls extends LinearLayout {
    private static final String[] PLANES = {"XY", "XZ", "YZ", "3D"};
    private static final int SELECTED_COLOR = 0xFF00C8FF;

    public final MotionPathLayout owner;
    private final TextView[] planeButtons = new TextView[PLANES.length];
    private final TextView resetButton;

    public MotionPath3DControls(MotionPathLayout owner) {
        super(owner.getContext());
        this.owner = owner;
        setOrientation(HORIZONTAL);
        int padding = (int) (8 * AppUtils.getDensity());
        for (int i = 0; i < PLANES.length; i++) {
            final int plane = i;
            TextView button = new TextView(getContext());
            button.setText(PLANES[i]);
            button.setGravity(Gravity.CENTER);
            button.setPadding(padding, padding, padding, padding);
            button.setOnClickListener(v -> selectPlane(plane));
            planeButtons[i] = button;
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        resetButton = new TextView(getContext());
        resetButton.setText("\u21BA");
        resetButton.setGravity(Gravity.CENTER);
        resetButton.setPadding(padding, padding, padding, padding);
        resetButton.setOnClickListener(v -> {
            MotionPathEditView view = owner.editView;
            if (view != null) view.resetEditing();
        });
        addView(resetButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void selectPlane(int plane) {
        MotionPathEditView view = owner.editView;
        if (view == null) return;
        view.setEditPlane(plane);
        owner.refreshButtons();
    }

    /** The panel is shown: the buttons follow the edit view's plane. */
    public void activate() {
        refresh();
    }

    /** Ends the 3D drag state of the edit view (its pending edit is committed). */
    public void endEditing() {
        MotionPathEditView view = owner.editView;
        if (view != null) view.clearEditing();
    }

    /** The panel goes away: editing ends and the 3D view returns to its default angle. */
    public void release() {
        MotionPathEditView view = owner.editView;
        if (view != null) {
            view.clearEditing();
            view.resetEditing();
        }
    }

    public void refresh() {
        MotionPathEditView view = owner.editView;
        int plane = view == null ? 0 : view.getEditPlane();
        boolean spatial = owner.layer != null && owner.layer.is3D();
        for (int i = 0; i < planeButtons.length; i++) {
            planeButtons[i].setSelected(i == plane);
            planeButtons[i].setTextColor(i == plane ? SELECTED_COLOR : Color.WHITE);
            planeButtons[i].setEnabled(view != null && (i < 3 || spatial));
        }
        resetButton.setTextColor(Color.WHITE);
        resetButton.setEnabled(plane == 3);
    }
}
