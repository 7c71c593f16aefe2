package layout.maker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * This class is using to fit the image size to its container.
 */
public class DIYFitImageView extends ImageView
{

    /** The image height. */
    public int imageHeight;

    /** The image width. */
    public int imageWidth;

    /** The container height. */
    public int containerHeight;

    /** The container width. */
    public int containerWidth;

    /** The view tag. */
    public final String tag = "DIYFitImageView";

    /**
     * Instantiates a new dIY fit image view.
     *
     * @param context
     *            the context
     */
    public DIYFitImageView(Context context)
    {
        this(context, null);
    }

    /**
     * Instantiates a new dIY fit image view.
     *
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public DIYFitImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Instantiates a new dIY fit image view.
     *
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     * @param defStyle
     *            the def style
     */
    public DIYFitImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initDefaultSize();

    }

    /**
     * Inits the default size.
     */
    public final void initDefaultSize()
    {
        // Default container is 400x400 until the fields are changed.
        containerHeight = containerWidth = 400;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the measure specs and always reports the size computed by setSize.
        setMeasuredDimension(imageWidth, imageHeight);
    }

    /**
     * Sets the size.
     *
     * @param width
     *            the width
     * @param height
     *            the height
     */
    public void setSize(int width, int height)
    {
        imageWidth = containerWidth;
        imageHeight = containerHeight;
        imageWidth = containerHeight * width / height;
        imageHeight = height * containerWidth / width;
        if (imageWidth >= containerWidth)
        {
            imageHeight = containerHeight;
        }
        else
        {
            imageWidth = containerWidth;
        }
        ViewGroup.MarginLayoutParams lLayout = (ViewGroup.MarginLayoutParams) this
                .getLayoutParams();
        lLayout.leftMargin = (containerWidth - imageWidth) / 2;
        lLayout.topMargin = (containerHeight - imageHeight) / 2;
        this.setLayoutParams(lLayout);
    }
}
