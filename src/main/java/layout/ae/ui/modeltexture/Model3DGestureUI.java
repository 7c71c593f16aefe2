package layout.ae.ui.modeltexture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import callbacks.EditorView;

/**
 * Full-size overlay that attaches itself on top of the parent and turns one-finger drags into
 * rotation angles for the listener. Constructing it adds it to the parent, so every instance adds
 * another overlay.
 */
public class Model3DGestureUI extends FrameLayout {
    public GestureDetector gestureDetector;
    public RotationListener rotationListener;

    public EditorView editor;

    public interface RotationListener {
        void rotate(float dx, float dy);
    }
    public Model3DGestureUI(@NonNull Context context, ViewGroup parent, RotationListener rotationListener, EditorView editorView) {
        super(context);
        this.editor = editorView;
        // Needed because onDown returns false. The touch listener then passes the down event on,
        // and only a clickable view consumes it and keeps getting the move events that drive
        // onScroll.
        setClickable(true);
        this.rotationListener = rotationListener;

        setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        parent.addView(this);
        // Placed above its siblings so it receives touches before the views under it.
        parent.bringChildToFront(this);

        // The parent's size is read once here, so a later resize of the parent does not change the
        // scale used in onScroll.
        final int width = parent.getWidth();
        final int height = parent.getHeight();

        gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            /**
             * Notified when a tap occurs with the down {@link MotionEvent}
             * that triggered it.
             *
             * @param e The down motion event.
             */
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            /**
             * The user has performed a down {@link MotionEvent} and not performed
             * a move or up yet.
             *
             * @param e The down motion event
             */
            public void onShowPress(MotionEvent e) {

            }

            @Override
            /**
             * Notified when a tap occurs with the up {@link MotionEvent}
             * that triggered it.
             *
             * @param e The up motion event that completed the first tap
             * @return true if the event is consumed, else false
             */
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            /**
             * Notified when a scroll occurs with the initial on down {@link MotionEvent} and the
             * current move {@link MotionEvent}. The distance in x and y is also supplied for
             * convenience.
             *
             * @param e1        The first down motion event that started the scrolling.
             * @param e2        The move motion event that triggered the current onScroll.
             * @param distanceX The distance along the X axis that has been scrolled since the last
             *                  call to onScroll. This is NOT the distance between {@code e1}
             *                  and {@code e2}.
             * @param distanceY The distance along the Y axis that has been scrolled since the last
             *                  call to onScroll. This is NOT the distance between {@code e1}
             *                  and {@code e2}.
             * @return true if the event is consumed, else false
             */
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A drag that is mostly horizontal or mostly vertical rotates around one axis only
                if(Math.abs(distanceX) > 3.0f * Math.abs(distanceY)) {
                    // A drag across the full width maps to 180 degrees: with width 1080, a step of
                    // 54 px gives 9. distanceX is the previous minus the current position, so a
                    // drag to the right gives negative angles.
                    distanceX = (distanceX /width) * 180.0f;
                    distanceY = 0.0f;
                } else if (3.0f * Math.abs(distanceX) < Math.abs(distanceY)) {
                    distanceX = 0.0f;
                    distanceY = (distanceY /height) * 180.0f;
                } else {
                    // Neither axis leads by more than three times, so both angles are kept. For
                    // example, with dx 9 and dy 3, 9 is not above 9.
                    distanceX = (distanceX /width) * 180.0f;
                    distanceY = (distanceY /height) * 180.0f;
                }
                if (rotationListener != null) {
                    rotationListener.rotate(distanceX, distanceY);
                }
                // Returning false does not end the gesture; later moves still arrive because the
                // clickable view consumes the stream.
                return false;
            }

            @Override
            /**
             * Notified of a long press occurring. This will be called
             * after the down event that initiates the long press.
             *
             * @param e The initial on down motion event that started the longpress.
             */
            public void onLongPress(MotionEvent e) {

            }

            @Override
            /**
             * Notified of a fling event when it occurs with the initial on down {@link MotionEvent}
             * and the matching up {@link MotionEvent}. The calculated velocity is supplied along
             * the x and y axis in pixels per second.
             *
             * @param e1        The first down motion event that started the fling.
             * @param e2        The move motion event that triggered the current onFling.
             * @param velocityX The velocity of this fling measured in pixels per second
             *                  along the x axis.
             * @param velocityY The velocity of this fling measured in pixels per second
             *                  along the y axis.
             * @return true if the event is consumed, else false
             */
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        }) ;

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the editor reports pending changes, the detector is skipped and no
                // rotation happens. The detector also misses those events, so it sees only part of
                // a gesture that spans the change.
                if(!editorView.hasChanges()) {
                    return gestureDetector.onTouchEvent(event);
                }
                return false;
            }
        });

    }
}
