/*
 * A transparent frame holding one image view that fills it and shows a mask bitmap scaled to fit
 * and centred. Every constructor calls initView, so imageView exists before setMask can be used.
 */
package layout.maker.gifedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import layout.common.SafeImageView;

public class MySmartSelectMaskView extends FrameLayout {
    public final String tag = "MySmartSelectmaskView";
    public ImageView imageView;
    public Bitmap mask;

    public MySmartSelectMaskView(Context context) {
        super(context);
        initView(null, 0);
    }

    public MySmartSelectMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public MySmartSelectMaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs, defStyleAttr);
    }

    public final void initView(AttributeSet attrs, int defStyleAttr) {

        imageView = new SafeImageView(getContext());
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        // FIT_CENTER keeps the mask's aspect ratio, leaving transparent bands where the shapes
        // differ.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        setBackgroundColor(Color.TRANSPARENT);
        addView(imageView);
    }

    public void setMask(Bitmap mask) {
        this.mask = mask;
        // mask must be non-null, because setHasAlpha is called before it is shown; marking alpha
        // lets its transparent pixels show the views beneath.
        mask.setHasAlpha(true);
        imageView.setImageBitmap(mask);
    }

}
