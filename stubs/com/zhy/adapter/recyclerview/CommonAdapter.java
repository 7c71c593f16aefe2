// Stand-in for hongyang's base-rvadapter CommonAdapter (com.zhy.adapter.recyclerview): the library
// is not served by Maven Central. Callers use it under this name and under the obfuscated a_2,
// which holds the work.
package com.zhy.adapter.recyclerview;

import android.content.Context;

import java.util.List;

public abstract class CommonAdapter<T> extends a_2<T> {
    public CommonAdapter(Context context, int layoutId, List<T> datas) {
        super(context, layoutId, datas);
    }
}
