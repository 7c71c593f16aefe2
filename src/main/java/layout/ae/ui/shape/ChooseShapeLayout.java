/*
 * Presents a shape-type chooser screen that can be pushed on a ViewStack. init inflates the
 * layout, looks up the hide, default, diy and picture-to-shape views, and wires their clicks. The
 * hide, default and diy views share buttonClickListener, which switches on the clicked view's id.
 * The picture-to-shape view has its own listener and starts hidden. Both listeners are plain
 * fields set later through the setters, so a click that arrives before its listener is set does
 * nothing.
 */
package layout.ae.ui.shape;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.async.HideListener;

import ui.viewstack.ViewStack;

import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseShapeLayout extends FrameLayout implements ViewStack.Screen
{
    public ImageView hideButton;
    public TextView titleView;
    public HideListener hideListener;
    public TextView defaultButton;
    public TextView diyButton;
    public TextView picture2shapeButton;
    public FrameLayout assistView;

    /**
     * Callbacks for the shape entries; only the implementation passed to setiClickListener is
     * called.
     */
    public interface ShapeChooserListener
    {
      void onDefaultClick(); // 普通形状

      void onDiyClick();//diy形状

     void onPicture2ShapeClick(); //识别形状

    }

    public ShapeChooserListener chooserListener;
    /**
     * Shared by every view returned from getButtons and dispatched on view id, so a view added to
     * getButtons without a matching id branch here would ignore its clicks.
     */
    public View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            if (id == R.id.hide_bt)
            {
                if (hideListener != null)
                {
                    hideListener.onHide();
                }
            }
            else if (id == R.id.default_ly)//普通形状
            {
                if (chooserListener != null)
                {
                    chooserListener.onDefaultClick();
                }
            }
            else if (id == R.id.diy_ly)//diy形状
            {
                if (chooserListener != null)
                {
                    chooserListener.onDiyClick();
                }
            }
        }
    };

    public ChooseShapeLayout(Context context)
    {
        super(context);
        init();
    }

    public ChooseShapeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ChooseShapeLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from every constructor, so the child views exist before any setter is called;
     * setPicture2ShapeVisible relies on picture2shapeButton having been found here.
     */
    private void init()
    {
        inflate(getContext(), R.layout.video_editor_choose_shape_layout2, this);
        hideButton = findViewById(R.id.hide_bt);
        titleView = findViewById(R.id.title_textview);

        defaultButton = findViewById(R.id.default_ly);
        diyButton = findViewById(R.id.diy_ly);

        picture2shapeButton = findViewById(R.id.picture2shape); //识别形状
        picture2shapeButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (chooserListener != null)
                {
                    // 识别形状
                    chooserListener.onPicture2ShapeClick();
                }
            }
        });

        //先隐藏该入口
        picture2shapeButton.setVisibility(View.GONE);
        assistView = findViewById(R.id.assist_view);

        // The picture-to-shape view is not in getButtons, so this loop leaves the listener set
        // above in place.
        for (View v : getButtons())
        {
            v.setOnClickListener(buttonClickListener);
        }
    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void setActive(boolean isActive)
    {

    }

    @Override
    public void onDestroy()
    {

    }

    @Override
    public void onResume()
    {
    }

    @Override
    public int getViewLayoutHeight()
    {
        // Asks the view stack to give this screen the full available height.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public boolean isReadyToPop()
    {
        return true;
    }

    public void setOnClickHideListener(HideListener listener)
    {
        this.hideListener = listener;
    }

    public void setPicture2ShapeVisible(boolean visible)
    { // 识别形状按钮
        picture2shapeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Builds a new list on each call, holding the three views that use buttonClickListener.
     */
    public List<View> getButtons()
    {
        List<View> list = new ArrayList<>();
        list.add(hideButton);
        list.add(defaultButton);
        list.add(diyButton);
        return list;
    }

    public void setiClickListener(ShapeChooserListener chooserListener)
    {
        this.chooserListener = chooserListener;
    }

    @Override
    public Object getIdentifier()
    {
        return null;
    }

    @Override
    public View getView()
    {
        return this;
    }
}
