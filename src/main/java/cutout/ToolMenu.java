/*
 * Shows tool entries as a horizontal RecyclerView over a parent view. Each adapter row is a
 * ToolGroup drawn into four fixed slots. show copies the groups into the shared items list,
 * inflates the container on top of the parent, builds the adapter and registers a HideListener
 * with the editor. A tap on a slot runs its action through runItem and then hides the menu; hide
 * clears the listener and removes the view.
 */
package cutout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler2.CommonViewHolder;
import app.select.DividerDecoration;
import app.async.HideListener;
import app.util2.AppLogger;
import app.view3.ViewUtils;

import com.elrirel.R;
import com.zhy.adapter.recyclerview.CommonAdapter;

import java.util.ArrayList;
import java.util.List;

import callbacks.EditorView;

public class ToolMenu {
    /**
     * Log tag passed to AppLogger when an action throws.
     */
    public static final String TAG = "k0";
    /**
     * One menu entry: a title, an icon resource and the action runItem runs; runItem skips a null
     * action.
     */
    public static class ToolItem {
        public final String title;
        public final int iconRes;
        public final Runnable action;

        public ToolItem(String title, int iconRes, Runnable action) {
            this.title = title;
            this.iconRes = iconRes;
            this.action = action;
        }
    }

    /**
     * One row of the menu. convert shows at most the first four items, one per slot, and the
     * initial capacity matches that.
     */
    public static class ToolGroup {
        public final List<ToolItem> items = new ArrayList<>(4);
        public void addItem(ToolItem item) {
            items.add(item);
        }
    }

    public RecyclerView recyclerView;
    public View menuView;
    public EditorView host;
    public ViewGroup parentView;
    public MenuAdapter adapter;

    /**
     * This same list is handed to MenuAdapter in its constructor, and show refills it in place
     * before the adapter is built.
     */
    public final List<ToolGroup> items = new ArrayList<>();

    public class MenuAdapter extends CommonAdapter<ToolGroup> {

        public MenuAdapter(Context context) {
            super(context, R.layout.tool_menu_4items, items);
        }

        /**
         * Each slot is filled the same way: slot n is visible and clickable when the group has at
         * least n items, otherwise it is INVISIBLE so it keeps its space and the slots after it
         * stay in place. Items past the fourth are not shown.
         */
        @Override
        public void convert(CommonViewHolder holder, ToolGroup toolGroup, int position) {
            ViewGroup p1 = (ViewGroup) holder.getView(R.id.item1);
            if (toolGroup.items.size() > 0) {
                p1.setVisibility(View.VISIBLE);
                ImageView image = p1.findViewById(R.id.image);
                final ToolItem tool1 = toolGroup.items.get(0);
                image.setImageResource(tool1.iconRes);
                TextView title = p1.findViewById(R.id.title);
                title.setText(tool1.title);
                p1.setClickable(true);
                p1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runItem(tool1);
                    }
                });
            } else {
                p1.setVisibility(View.INVISIBLE);
            }

            ViewGroup p2 = (ViewGroup) holder.getView(R.id.item2);
            if (toolGroup.items.size() < 2) {
                p2.setVisibility(View.INVISIBLE);
            } else {
                p2.setVisibility(View.VISIBLE);
                final ToolItem tool2 = toolGroup.items.get(1);
                ImageView image = p2.findViewById(R.id.image);
                image.setImageResource(tool2.iconRes);
                TextView title = p2.findViewById(R.id.title);
                title.setText(tool2.title);
                p2.setClickable(true);
                p2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runItem(tool2);
                    }
                });
            }

            ViewGroup p3 = (ViewGroup) holder.getView(R.id.item3);
            if (toolGroup.items.size() < 3) {
                p3.setVisibility(View.INVISIBLE);
            } else {
                p3.setVisibility(View.VISIBLE);
                final ToolItem tool3 = toolGroup.items.get(2);
                ImageView image = p3.findViewById(R.id.image);
                image.setImageResource(tool3.iconRes);
                TextView title = p3.findViewById(R.id.title);
                title.setText(tool3.title);
                p3.setClickable(true);
                p3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runItem(tool3);
                    }
                });
            }

            ViewGroup p4 = (ViewGroup) holder.getView(R.id.item4);
            if (toolGroup.items.size() < 4) {
                p4.setVisibility(View.INVISIBLE);
            } else {
                p4.setVisibility(View.VISIBLE);
                final ToolItem tool4 = toolGroup.items.get(3);
                ImageView image = p4.findViewById(R.id.image);
                image.setImageResource(tool4.iconRes);
                TextView title = p4.findViewById(R.id.title);
                title.setText(tool4.title);
                p4.setClickable(true);
                p4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runItem(tool4);
                    }
                });
            }

        }
    }

    /**
     * Any Exception from the action is logged with TAG instead of propagating, and hide runs
     * afterwards in both cases, so each tap on a slot closes the menu.
     */
    public void runItem(ToolItem tool1) {
        try {
            Runnable runnable = tool1.action;
            if (runnable != null) {
                runnable.run();
            }
        } catch (Exception e) {
            AppLogger.error(TAG, e);
        }
        hide();
    }

    public void hide() {
        // Passing null clears the HideListener that show registered.
        host.addPlaybackListener(null);
       // menuView is set to null after removal, so a second hide only clears the listener again.
       if (menuView != null) {
           ViewUtils.removeFromParent(menuView);
           menuView = null;
       }
    }


    /**
     * Needs recyclerView to be assigned first; show calls it right after findViewById.
     */
    public void setupRecycler(Context context) {
        adapter = new MenuAdapter(context);
        recyclerView.setAdapter(adapter);
        //设置布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Adds horizontal dividers between the rows of the list.
        recyclerView.addItemDecoration(new DividerDecoration(context, LinearLayoutManager.HORIZONTAL));
    }

    /**
     * Replaces the menu contents with the given groups and returns the inflated container, which
     * stays in parentView until hide removes it.
     */
    public View show(ViewGroup parentView, List<ToolGroup> items, EditorView editor) {
        this.items.clear();
        this.items.addAll(items);

        this.parentView = parentView;
        host = editor;
        editor.addPlaybackListener(new HideListener() {
            @Override
            public void onHide() {
                hide();
            }
        });

        menuView = LayoutInflater.from(parentView.getContext()).inflate(R.layout.tool_menu_container, parentView, false);
        // A tap on the container view itself closes the menu.
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        parentView.addView(menuView);
        // Keeps the menu above views that were added to parentView earlier.
        parentView.bringChildToFront(menuView);
        recyclerView = menuView.findViewById(R.id.container);
        setupRecycler(menuView.getContext());

        return menuView;
    }
}
