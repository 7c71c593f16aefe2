package layout.maker.gifedit.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import app.blend.BlendModule;
import app.blend.ModeChangeListener;

/**
 * 图像合成服务
 */
@Keep
public interface IImageComposite extends BlendModule {
    /**
     * 初始化
     *
     * @param cont
     */
    void Init(Context cont);

    /**
     * 选择是模式
     *
     * @param editState 包含混合的模式
     */
    void SelectMode(ImageEditState editState);
    /**
     * 获得默认mode
     */
    ImageEditState getDefualtMode();

    /**
     * 显示ImageEdit List
     *
     * @param imageEditListLay 显示在contain中
     */
    void Show(RelativeLayout imageEditListLay);

    /**
     * 隐藏
     *
     * @param view 从contain中移除
     */
    void Hide(View view);

    /**
     * 获得所有的mode
     *
     * @return 所有的mode名称
     */
    String[] GetAllCompositeModes();

    /**
     * 设置bitmap
     *
     * @param bottom     底层bitmap
     * @param upper      覆盖的bitmap
     * @param coverFrame 覆盖的矩形区域
     */
    void setBitmap(Bitmap bottom, Bitmap upper,Rect coverFrame);

    /**
     * 设置监听器
     *
     * @param listener listener
     */
    void setModeChangeListener(ModeChangeListener listener);


    Bitmap opTwoBitmap(Context context , final Bitmap bottom, final Bitmap upper , @Nullable Rect frame, @Nullable ImageEditState editState);
    void opTwoBitmap(Context context , final Bitmap bottom, final Bitmap upper,Bitmap mask , @Nullable Rect frame, @Nullable ImageEditState editState);
}
