// Stand-in for hongyang's base-rvadapter CommonAdapter (com.zhy.adapter.recyclerview): the library
// is not served by Maven Central.
// Its view holder and item delegate are the app's own copies (app.recycler2).
package com.zhy.adapter.recyclerview;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.recycler2.CommonViewHolder;
import app.recycler2.ItemDelegate;

public abstract class CommonAdapter<T> extends RecyclerView.Adapter<CommonViewHolder> {
    private final Context mContext;
    private final List<T> mDatas;
    private final ItemDelegate<T> delegate;

    public CommonAdapter(Context context, final int layoutId, List<T> datas) {
        this.mContext = context;
        this.mDatas = datas;
        this.delegate = new ItemDelegate<T>() {
            @Override
            public int getItemViewLayoutId() {
                return layoutId;
            }

            @Override
            public boolean isForViewType(T item, int position) {
                return true;
            }

            @Override
            public void convert(CommonViewHolder holder, T t, int position) {
                CommonAdapter.this.convert(holder, t, position);
            }
        };
    }

    public abstract void convert(CommonViewHolder holder, T t, int position);

    public List<T> getDatas() {
        return mDatas;
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return CommonViewHolder.create(mContext, parent, delegate.getItemViewLayoutId());
    }

    @Override
    public void onBindViewHolder(CommonViewHolder holder, int position) {
        delegate.convert(holder, mDatas.get(position), position);
    }
}
