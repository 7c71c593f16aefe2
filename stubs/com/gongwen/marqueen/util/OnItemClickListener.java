// Stand-in for MarqueeView's item click listener (com.gongwen.marqueen): the library is not served
// by Maven Central.
package com.gongwen.marqueen.util;

public interface OnItemClickListener<V, E> {
    void onItemClickListener(V view, E data, int position);
}
