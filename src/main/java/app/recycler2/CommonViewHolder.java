/*
 * Wraps one list item view and caches its child views by id, so repeated binds skip the tree
 * search. create inflates a layout, getView looks children up lazily, and each setter resolves a
 * child through getView, applies one property and returns the holder for chaining.
 */
package app.recycler2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 适配器的ViewHolder，它会：
 *
 * 1、保存context；
 *
 * 2、保存item的布局View；
 *
 * 3、保存自己item布局里面的View，即void convert(ViewHolder holder, T item);里面的控件。然后提供了一系列ViewHolder的API，用于设置View的值，如setVisible（）等。
 *
 */
public class CommonViewHolder extends RecyclerView.ViewHolder {

    public Context context;

    /**
     * Maps view id to the child found under rootView; filled lazily by getView.
     */
    public SparseArray<View> viewCache;

    public View rootView;

    public CommonViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        this.rootView = itemView;
        this.viewCache = new SparseArray<View>();
    }

    /**
     * Inflates without attaching to parent, leaving the item for the RecyclerView to attach.
     */
    public static CommonViewHolder create(Context context, ViewGroup parent, int layoutId) {
        View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new CommonViewHolder(context, itemView);
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * On a cache miss, searches rootView and stores the result. A null result is stored too, but a
     * later get still sees null and searches again. The cast is unchecked, so asking for the wrong
     * type fails with ClassCastException where the result is assigned.
     */
    public <T extends View> T getView(int viewId) {
        View view = viewCache.get(viewId);
        if (view == null) {
            view = rootView.findViewById(viewId);
            viewCache.put(viewId, view);
        }
        return (T) view;
    }

    public CommonViewHolder setText2(int viewId, String text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    public CommonViewHolder setTextColor2(int viewId, int color) {
        TextView view = getView(viewId);
        view.setTextColor(color);
        return this;
    }

    public CommonViewHolder setImageDrawable2(int viewId, Drawable drawable) {
        ImageView view = getView(viewId);
        view.setImageDrawable(drawable);
        return this;
    }

    public CommonViewHolder setImageBitmap2(int viewId, Bitmap bitmap) {
        ImageView view = getView(viewId);
        view.setImageBitmap(bitmap);
        return this;
    }

    public CommonViewHolder setImageResource2(int viewId, int drawableId) {
        ImageView view = getView(viewId);
        view.setImageResource(drawableId);
        return this;
    }

    public CommonViewHolder setBackgroundColor2(int viewId, int color) {
        View view = getView(viewId);
        view.setBackgroundColor(color);
        return this;
    }

    public CommonViewHolder setBackgroundResource2(int viewId, int backgroundRes) {
        View view = getView(viewId);
        view.setBackgroundResource(backgroundRes);
        return this;
    }

    /**
     * Hidden views use GONE, so they also give up their layout space.
     */
    public CommonViewHolder setVisible(int viewId, boolean visible) {
        View view = getView(viewId);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public CommonViewHolder setOnClickListener2(int viewId, View.OnClickListener listener) {
        View view = getView(viewId);
        view.setOnClickListener(listener);
        return this;
    }

    public CommonViewHolder setTag2(int viewId, Object tag) {
        View view = getView(viewId);
        view.setTag(tag);
        return this;
    }
}
