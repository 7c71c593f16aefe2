/*
 * Inflates a color-choice panel with a hide button, a title and two text buttons, and passes their
 * clicks on to listeners the caller may set. Every constructor runs initViews, which finds the
 * child views and attaches one shared click listener to the three buttons. That listener picks a
 * target by view id: the hide button goes to hideListener, and the two others go to the default or
 * diy callback of colorChooseListener. The ViewStack.Screen lifecycle methods do nothing, and
 * getView returns this layout itself.
 */
package layout.ae.ui.animationassistlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ui.viewstack.ViewStack;

import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;

import app.async.HideListener;

public class ChooseColorLayout extends FrameLayout implements ViewStack.Screen {

    public ImageView hideButton;
    public TextView titleView;
    public TextView defaultButton;
    public TextView diyButton;

    public FrameLayout assistView;

    public HideListener hideListener;

    public ColorChooseListener colorChooseListener;

    public interface ColorChooseListener{
        void onDefaultClick();

        void onDiyClick();
    }

    /**
     * Clicks arriving before a listener is set do nothing, because each branch checks for null
     * instead of throwing.
     */
    public View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == R.id.hide_bt){
                if(hideListener!=null) hideListener.onHide();
            }else if(id == R.id.default_ly){
                if(colorChooseListener!=null) colorChooseListener.onDefaultClick();
            }else if(id == R.id.diy_ly){
                if(colorChooseListener!=null) colorChooseListener.onDiyClick();
            }
        }
    };

    public ChooseColorLayout(Context context) {
        super(context);
        initViews();
    }

    public ChooseColorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ChooseColorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The findViewById calls must come after inflate, since they search the children that inflate
     * just added to this layout.
     */
    private void initViews(){
        View.inflate(getContext(),R.layout.video_editor_choose_shape_layout2,this);
        hideButton = (ImageView)findViewById(R.id.hide_bt);

        titleView = (TextView)findViewById(R.id.title_textview);
        titleView.setText(R.string.color_select);


        defaultButton = (TextView)findViewById(R.id.default_ly);
        diyButton = (TextView)findViewById(R.id.diy_ly);

        defaultButton.setText(R.string.color);
        diyButton.setText(R.string.gradual);

        assistView = (FrameLayout)findViewById(R.id.assist_view);


        // This must run after the lookups above, or getButtons would gather unassigned null
        // fields.
        List<View> mButtons = getButtons();
        for(View v:mButtons) {
            v.setOnClickListener(buttonListener);
        }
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

    @Override
    public Object getIdentifier() {
        return null;
    }

    @Override
    public int getViewLayoutHeight() {
        return -1;
    }

    @Override
    public boolean isReadyToPop() {
        // Popping is always allowed; no state is checked.
        return true;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Builds a fresh list on each call, in the order hide, default, diy.
     */
    public List<View> getButtons()
    {
        List<View> list = new ArrayList<View>();
        list.add(hideButton);
        list.add(defaultButton);
        list.add(diyButton);
        return list;
    }

    public void setOnClickHideListener(HideListener hideListener){
        this.hideListener = hideListener;
    }

    /**
     * Replaces any earlier listener; passing null turns off both the default and diy callbacks.
     */
    public void setiClickListener(ColorChooseListener colorChooseListener){
        this.colorChooseListener = colorChooseListener;
    }
}
