package imaging;

import com.elrirel.data.MySize;

/**
 * Target width and height in pixels for loading or decoding an image or frame; part of the cache
 * key of the decoded bitmap.
 */
public class Dimensions {
    private final int width;
    private final int height;

    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Dimensions(MySize size) {
        this(size.width, size.height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public MySize toSize() {
        return new MySize(width, height);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
