package com.elrirel.data;

import java.io.Serializable;

/**
 * Width and height in whole pixels, kept in public fields; saved with the work's settings.
 */
public class MySize implements Serializable {
    public int width;
    public int height;

    public MySize() {
    }

    public MySize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A size measured in floats (a rect's width and height), cut to whole pixels. */
    public MySize(float width, float height) {
        this((int) width, (int) height);
    }

    public MySize(double width, double height) {
        this((int) width, (int) height);
    }

    public MySize(MySize other) {
        this(other.width, other.height);
    }

    public void set(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MySize)) return false;
        MySize that = (MySize) o;
        return width == that.width && height == that.height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
