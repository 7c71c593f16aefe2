package callbacks;

import android.view.MotionEvent;

/**
 * 时间轴触屏回调
 */
public interface TimelineTouchListener {
    /**
     * 触屏事件
     */
    void onTouchTimeline(MotionEvent event);

    /**
     * 滚动变化
     */
    void onScrollChanged(double scrollOffsetPixels);

    /**
     * 拖拽开始
     */
    void onDragStart();

    /**
     * 拖拽结束
     */
    void onDragEnd();

    /**
     * 项目调整
     */
    void onItemAdjust(int itemIndex, double deltaPixels);

    
    /**
     * 拖拽移动项目
     */
    void onItemMoved(int itemIndex, double deltaPixels);
    
    /**
     * 调整项目宽度/开始时间
     */
    void onItemTrimmed(int itemIndex, double trimPixels);
}
