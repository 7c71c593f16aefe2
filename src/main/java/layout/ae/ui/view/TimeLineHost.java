/*
 * Default methods report the timeline as always visible and ignore visibility listeners.
 */
package layout.ae.ui.view;

/**
 * 如果时间线宿主默认隐藏，只出现在选中时，需要实现
 */
public interface TimeLineHost {
    default boolean isTimeLineVisible(){
        return true;
    }

    default void setOnTimeLineVisibilityChangedListener(Runnable runnable){
    }
}
