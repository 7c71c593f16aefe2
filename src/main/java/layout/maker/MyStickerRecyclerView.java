/*
 * Subclasses RecyclerView, adding the two-argument constructor used for layout inflation and an
 * item-scroll listener interface with its setter.
 */
package layout.maker;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class MyStickerRecyclerView extends RecyclerView {


    /**
     * 条目滚动变化监听接口
     */
    public interface ItemScrollChangeListener {

    }

    public void setOnItemScrollChangeListener(ItemScrollChangeListener listener) {
    }


    public MyStickerRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

}
