package app.recycler2;

/**
 * 列表代理，如果要实现一个列表，比如商品列表，
 * 可以用此接口来代理以下功能：1、选择一个子列表的布局；2、使用对应的数据设置给布局中的控件。
 * 符合一对特定的数据以及特定位置的代理，可调用{@link #convert(CommonViewHolder, Object, int)}对 {@link CommonViewHolder}
 * 实现对应的数据的展示。
 */
public interface ItemDelegate<T> {

    /**
     * Layout resource inflated for items this delegate accepts.
     */
    int getItemViewLayoutId();

    /**
     * Lets a list pick among several delegates per item and position; the chosen delegate supplies
     * both layout and binding.
     */
    boolean isForViewType(T item, int position);

    /**
     * Fills the holder's views from the item at the given adapter position.
     */
    void convert(CommonViewHolder holder, T t, int position);
}
