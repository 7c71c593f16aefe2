/*
 * Abstract base for persisted shape-content states. It adds an optional name and requires each
 * subclass to build a ShapeContent model and to clone itself. A static registry pairs each
 * concrete state class with a short name and a Gson Type. findShortNameByClass maps an instance to
 * its short name, and findContentJsonTokenByShortName maps a short name back to the Type that Gson
 * needs for that class. Both lookups scan the list in insertion order and return the first match.
 */
package com.airbnb.lottie.persist;

import android.text.TextUtils;

import com.airbnb.lottie.model.content.ShapeGroup;
import com.airbnb.lottie.model.content.ShapeContent;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.util2.AppLogger;

public abstract class ContentState extends BaseAnimatablesState {
    protected static String TAG = "ContentState";

    public String name;//not every type requires a name.

    public ContentState() {
    }

    public ContentState(long l) {
        super(l);
    }

    public void copyTo(ContentState state, boolean deepCopy) {
        super.copyTo(state, deepCopy);
        state.name = name;
    }

    public abstract ShapeContent createModelByState(ShapeGroup parentShapeGroup);

    @Override
    public abstract ContentState clone();

    //完成映射

    public static class ContentStatePair {
        /**
         * Concrete state class that the entry describes.
         */
        public Class cls;
        /**
         * Short key that stands for the class in the other lookup.
         */
        public String shortName;
        /**
         * Gson Type used to read this class back from JSON.
         */
        public Type jsonType;

        public ContentStatePair(Class cls, String shortName, Type jsonType) {
            this.cls = cls;
            this.shortName = shortName;
            this.jsonType = jsonType;
        }
    }

    /**
     * Filled once in the static initializer below; lookups return the first matching pair, so
     * order in this list decides which entry wins.
     */
    public static List<ContentStatePair> contentStateClassPairs;

    static {
        contentStateClassPairs = new ArrayList<>();

        // An anonymous TypeToken subclass keeps the type argument, so getType returns a Type that
        // Gson can use to build this exact class.
        contentStateClassPairs.add(new ContentStatePair(ShapeTrimPathState.class, "cs_stps",
                new TypeToken<ShapeTrimPathState>() {
                }.getType()));

        contentStateClassPairs.add(new ContentStatePair(CircleShapeState.class, "cs_css",
                new TypeToken<CircleShapeState>() {
                }.getType()));

        contentStateClassPairs.add(new ContentStatePair(GradientFillState.class, "cs_gfs",
                new TypeToken<GradientFillState>() {
                }.getType()));

        contentStateClassPairs.add(new ContentStatePair(RectShapeState.class, "cs_rss",
                new TypeToken<RectShapeState>() {
                }.getType()));

        contentStateClassPairs.add(new ContentStatePair(ShapePathState.class, "cs_sps",
                new TypeToken<ShapePathState>() {
                }.getType()));
        contentStateClassPairs.add(new ContentStatePair(ShapeTrimPathState.class, "cs_stps",
                new TypeToken<ShapeTrimPathState>() {
                }.getType()));
        contentStateClassPairs.add(new ContentStatePair(ShapeStrokeState.class, "cs_sss",
                new TypeToken<ShapeStrokeState>() {
                }.getType()));
        contentStateClassPairs.add(new ContentStatePair(GradientStrokeState.class, "cs_gss",
                new TypeToken<GradientStrokeState>() {
                }.getType()));
        contentStateClassPairs.add(new ContentStatePair(ShapeFillState.class, "cs_sfs",
                new TypeToken<ShapeFillState>() {
                }.getType()));
    }

    /**
     * Matches the exact runtime class with equals, so a subclass of a registered class is not
     * found and the method throws.
     */
    public static <T extends ContentState> String findShortNameByClass(T contentState) {
        Class clazz = contentState.getClass();
        for (ContentStatePair pair : contentStateClassPairs) {
            if (pair.cls.equals(clazz)) {
                return pair.shortName;
            }
        }
        // Throws instead of returning null, so a caller never gets a missing short name.
        throw new IllegalArgumentException("failed to find shortname by class:" + clazz
                .toString());
    }

    /**
     * TextUtils.equals treats two nulls as equal. An unknown name is logged and returns null,
     * which the caller must check before using the Type.
     */
    public static Type findContentJsonTokenByShortName(String name) {
        for (ContentStatePair pair : contentStateClassPairs) {
            if (TextUtils.equals(pair.shortName, name)) {
                return pair.jsonType;
            }
        }
        AppLogger.error(TAG, "failed to find json token for shortname:" + name);
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContentState)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        ContentState that = (ContentState) o;
        // Names are compared null-safely: two null names count as equal.
        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
