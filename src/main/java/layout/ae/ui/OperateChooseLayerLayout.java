/*
 * Floating menu of up to nine icon-and-title slots plus a hide button, inflated from
 * video_editor_choose_layer_layout and shown as a ViewStack screen. Callers pass MenuItem2 entries
 * to setMenuItems, which puts item n-1 into slot n, binds the click handlers and sets the
 * visibility of slots five to nine. Tapping a slot runs its item's action. The hide button
 * forwards to the HideListener set through setOnClickHideListener. Stack lifecycle hooks do
 * nothing, and the screen always reports itself as interactive and ready to pop.
 */
package layout.ae.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import ui.viewstack.ViewStack;

import app.async.HideListener;
import app.media.renderer.Renderable;

import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;

//选中图层后显示的浮层操作菜单
public class OperateChooseLayerLayout extends FrameLayout implements ViewStack.Screen, Renderable {

    /**
     * One menu entry: iconRes is applied with setImageResource, title becomes the slot's text, and
     * action runs when the slot is tapped.
     */
    public static class MenuItem2 {
        public String title;
        public int iconRes;
        public Runnable action;
    }

    /**
     * Set only by the activity constructor; the two attribute constructors leave activity null and
     * mode at zero.
     */
    public FragmentActivity activity;
    public int mode;
    /**
     * May stay null, in which case the hide button's handler does nothing.
     */
    public HideListener hideListener;
    public ImageView hideButton;
    /**
     * Slot containers one to nine, filled in list order and found by id in initViews.
     */
    public LinearLayout function1;
    public LinearLayout function2;
    public LinearLayout function3;
    public LinearLayout function4;
    public LinearLayout function5;
    public LinearLayout function6;
    public LinearLayout function7;
    public LinearLayout function8;
    public LinearLayout function9;
    /**
     * Starts empty and is replaced as a whole by setMenuItems; click handlers read it at tap time,
     * so they see the current list.
     */
    public List<MenuItem2> menuItems = new ArrayList<>();

    /**
     * Views exist after initViews, but no click handler is attached until setMenuItems or
     * bindClickListeners runs.
     */
    public OperateChooseLayerLayout(@NonNull FragmentActivity activity, int mode) {
        super(activity);
        this.activity = activity;
        this.mode = mode;
        initViews();
    }

    public void setOnClickHideListener(HideListener listener) {
        hideListener = listener;
    }

    /**
     * Constructor for XML inflation; no listeners are bound and no items are set.
     */
    public OperateChooseLayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OperateChooseLayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflates with this FrameLayout as parent, so the layout's content sits inside this view;
     * every id looked up here and in updateMenuItems must exist in that layout.
     */
    private void initViews() {
        View.inflate(getContext(), R.layout.video_editor_choose_layer_layout, this);
        hideButton = findViewById(R.id.hide_bt);
        function1 = findViewById(R.id.function_1);
        function2 = findViewById(R.id.function_2);
        function3 = findViewById(R.id.function_3);
        function4 = findViewById(R.id.function_4);
        function5 = findViewById(R.id.function_5);
        function6 = findViewById(R.id.function_6);
        function7 = findViewById(R.id.function_7);
        function8 = findViewById(R.id.function_8);
        function9 = findViewById(R.id.function_9);
    }

    /**
     * setOnClickListener replaces earlier handlers, so calling this again on each setMenuItems
     * does not stack them. Each slot handler checks the list size first: with three items, tapping
     * slot four sees that 3 is not greater than 3 and does nothing.
     */
    public void bindClickListeners() {
        hideButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hideListener != null) {
                    hideListener.onHide();
                }
            }
        });
        function1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 is read only when the list is non-empty, and a null entry is skipped
                // rather than run.
                if (menuItems.size() > 0) {
                    MenuItem2 item = menuItems.get(0);
                    if (item != null) {
                        item.action.run();
                    }
                }
            }
        });
        function2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuItems.size() > 1) {
                    MenuItem2 item = menuItems.get(1);
                    if (item != null) {
                        item.action.run();
                    }
                }
            }
        });
        function3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuItems.size() > 2) {
                    MenuItem2 item = menuItems.get(2);
                    if (item != null) {
                        item.action.run();
                    }
                }
            }
        });
        function4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuItems.size() > 3) {
                    MenuItem2 item = menuItems.get(3);
                    if (item != null) {
                        item.action.run();
                    }
                }
            }
        });
        function5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuItems.size() > 4) {
                    MenuItem2 item = menuItems.get(4);
                    if (item != null) {
                        item.action.run();
                    }
                }
            }
        });
        function6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuItems.size() > 5) {
                    MenuItem2 item = menuItems.get(5);
                    if (item != null) {
                        item.action.run();
                    }
                }
            }
        });
        function7.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuItems.size() > 6) {
                    MenuItem2 item = menuItems.get(6);
                    if (item != null) {
                        item.action.run();
                    }
                }
            }
        });
        function8.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuItems.size() > 7) {
                    MenuItem2 item = menuItems.get(7);
                    if (item != null) {
                        item.action.run();
                    }
                }
            }
        });
        function9.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuItems.size() > 8) {
                    MenuItem2 item = menuItems.get(8);
                    if (item != null) {
                        item.action.run();
                    }
                }
            }
        });
    }

    /**
     * Only fills and shows slots that have an item; slots beyond the list keep their previous
     * icon, title and visibility, which setMenuItems corrects for slots five to nine only.
     */
    public void updateMenuItems() {
        // The image and title views are looked up by id on every call rather than kept in fields.
        ImageView image1 = findViewById(R.id.imageView_1);
        TextView title1 = findViewById(R.id.textView_1);
        ImageView image2 = findViewById(R.id.imageView_2);
        TextView title2 = findViewById(R.id.textView_2);
        ImageView image3 = findViewById(R.id.imageView_3);
        TextView title3 = findViewById(R.id.textView_3);
        ImageView image4 = findViewById(R.id.imageView_4);
        TextView title4 = findViewById(R.id.textView_4);
        ImageView image5 = findViewById(R.id.imageView_5);
        TextView title5 = findViewById(R.id.textView_5);
        ImageView image6 = findViewById(R.id.imageView_6);
        TextView title6 = findViewById(R.id.textView_6);
        ImageView image7 = findViewById(R.id.imageView_7);
        TextView title7 = findViewById(R.id.textView_7);
        ImageView image8 = findViewById(R.id.imageView_8);
        TextView title8 = findViewById(R.id.textView_8);
        ImageView image9 = findViewById(R.id.imageView_9);
        TextView title9 = findViewById(R.id.textView_9);

        // Items past the ninth match no branch and are ignored; an empty list changes nothing on
        // screen.
        for (int i = 0; i < menuItems.size(); i++) {
            // Slot n shows item n-1: its icon and title are both replaced and its container is
            // made visible.
            if (i == 0) {
                image1.setImageResource(menuItems.get(0).iconRes);
                title1.setText(menuItems.get(0).title);
                function1.setVisibility(View.VISIBLE);
            } else if (i == 1) {
                image2.setImageResource(menuItems.get(1).iconRes);
                title2.setText(menuItems.get(1).title);
                function2.setVisibility(View.VISIBLE);
            } else if (i == 2) {
                image3.setImageResource(menuItems.get(2).iconRes);
                title3.setText(menuItems.get(2).title);
                function3.setVisibility(View.VISIBLE);
            } else if (i == 3) {
                image4.setImageResource(menuItems.get(3).iconRes);
                title4.setText(menuItems.get(3).title);
                function4.setVisibility(View.VISIBLE);
            } else if (i == 4) {
                image5.setImageResource(menuItems.get(4).iconRes);
                title5.setText(menuItems.get(4).title);
                function5.setVisibility(View.VISIBLE);
            } else if (i == 5) {
                image6.setImageResource(menuItems.get(5).iconRes);
                title6.setText(menuItems.get(5).title);
                function6.setVisibility(View.VISIBLE);
            } else if (i == 6) {
                image7.setImageResource(menuItems.get(6).iconRes);
                title7.setText(menuItems.get(6).title);
                function7.setVisibility(View.VISIBLE);
            } else if (i == 7) {
                image8.setImageResource(menuItems.get(7).iconRes);
                title8.setText(menuItems.get(7).title);
                function8.setVisibility(View.VISIBLE);
            } else if (i == 8) {
                image9.setImageResource(menuItems.get(8).iconRes);
                title9.setText(menuItems.get(8).title);
                function9.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public Object getIdentifier() {
        // The stack gets no identifier for this screen.
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getViewLayoutHeight() {
        // Requests the full available height from the stack.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Activation changes are ignored, so the menu looks the same whether it is active or not.
     */
    @Override
    public void setActive(boolean show) {
    }

    @Override
    public boolean isInteractive() {
        // The menu always accepts touches on its slots and hide button.
        return true;
    }

    /** The menu holds no pending edit, so the stack may pop it at any time (as ViewBaseImpl's screens). */
    @Override
    public boolean isReadyToPop() {
        return true;
    }

    /**
     * Resume, pause and destroy do nothing, so items and listeners persist across them.
     */
    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * Order matters: the views are filled before the listeners are bound, then slots five to nine
     * are reset. With three items, slots five to nine become INVISIBLE, keeping their layout
     * space; slots one to four are not hidden here.
     */
    public void setMenuItems(List<MenuItem2> items) {
        // The list is kept by reference, so later changes by the caller reach the click handlers,
        // but icons and titles update only when updateMenuItems runs again.
        menuItems = items;
        updateMenuItems();
        bindClickListeners();

        // Slot n becomes visible exactly when the list has at least n items: with six items, slots
        // five and six show and slots seven to nine become INVISIBLE.
        if (menuItems.size() >= 9) {
            function9.setVisibility(VISIBLE);
        } else function9.setVisibility(INVISIBLE);

        if (menuItems.size() >= 8) {
            function8.setVisibility(VISIBLE);
        } else function8.setVisibility(INVISIBLE);

        if (menuItems.size() >= 7) {
            function7.setVisibility(VISIBLE);
        } else function7.setVisibility(INVISIBLE);

        if (menuItems.size() >= 6) {
            function6.setVisibility(VISIBLE);
        } else function6.setVisibility(INVISIBLE);

        if (menuItems.size() >= 5) {
            function5.setVisibility(VISIBLE);
        } else function5.setVisibility(INVISIBLE);
    }
}
