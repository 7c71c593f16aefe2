/*
 * Describes one stored animatable property: its storage id, a type code (1 = integer, 2 = integer
 * array, 4 = opacity), an animated flag, the frame it was set at, a name and a JSON-encoded
 * default value. The type code maps to one of three animatable classes: createAnimatableValue goes
 * from code to class, and animatable2type goes back. getJsonTypeOfAnimateState maps the same code
 * to the Gson Type needed to read its AnimatableState. After loading, migrateIfNeed copies the old
 * long frame into the double field when that field still holds its sentinel.
 */
package com.airbnb.lottie.persist;

import app.animation.animatable.IntegerAnimatable;
import app.animation.animatable.IntArrayAnimatable;
import app.animation.animatable.OpacityAnimatable;
import app.animation.animatable.AnimatableValue;

import android.text.TextUtils;

import com.airbnb.lottie.model.layer.Layer;
import com.alibaba.fastjson.annotation.JSONField;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;

import app.util2.ObjectSerializer;

/**
 *  animatableObjectId：存储ID
 * propertyType：1 整数，2 整数数组，4 不透明度整数
 */
public class PropertyItem implements Serializable {

    public long animatableObjectId;

    public boolean isAnimated;

    public int propertyType;

    /**
     * 旧版本的帧位置，migrateIfNeed 时迁移到 fFrameOfSetAnimated
     */
    public long frameOfSetAnimated;

    /**
     * Double.MIN_VALUE, the smallest positive double, is the sentinel for "not yet set". A record
     * that lacks this field keeps the sentinel, and migrateIfNeed then fills it in.
     */
    @org.nustaq.serialization.annotations.Version(41)
    public double fFrameOfSetAnimated = Double.MIN_VALUE;

    public String name;

    @org.nustaq.serialization.annotations.Version(20)
    public String defaultValueStr;

    /**
     * Not serialized by fastjson or Java serialization, and not copied by clone.
     */
    @JSONField(serialize = false)
    protected transient Object defaultObj = null;

    public PropertyItem() {
    }

    /**
     * 供 clone 使用，fFrameOfSetAnimated 初始为 0
     */
    public PropertyItem(int unused) {
        // Starting at 0 instead of the sentinel means a clone is never treated as an unmigrated
        // record.
        fFrameOfSetAnimated = 0.0;
    }

    /**
     * Only codes 1, 2 and 4 are supported; any other code throws. layer.a is passed through
     * unchanged.
     */
    public AnimatableValue createAnimatableValue(Layer layer, AnimatableState animatableState) {
        switch (propertyType) {
            case 1:
                return new IntegerAnimatable(layer.a, animatableState);
            case 2:
                return new IntArrayAnimatable(layer.a, animatableState);
            case 4:
                return new OpacityAnimatable(layer.a, animatableState);

            default:
                throw new IllegalStateException("unsupport valuetype :" + propertyType);
        }
    }
    /**
     * defaultObj must match the code: an Integer for 1 and 4, an int[] for 2. Otherwise the cast
     * throws ClassCastException.
     */
    public static AnimatableValue createAnimatableValueWithDefaultValue(Layer layer,int valueType,Object defaultObj) {
        switch (valueType) {
            case 1:
                return new IntegerAnimatable(layer.a,(Integer) defaultObj);
            case 2:
                return new IntArrayAnimatable(layer.a,(int[]) defaultObj);
            case 4:

                return new OpacityAnimatable(layer.a,(Integer) defaultObj);

            default:
                throw new IllegalStateException("unsupport valuetype :" + valueType);
        }
    }

    /**
     * Returns -1 for null or any other class, because instanceof is false for null.
     */
    public static int animatable2type(AnimatableValue animatableValue) {

        int iRet = -1;

        if (animatableValue instanceof  IntegerAnimatable) {
            iRet = 1;
        } else if (animatableValue instanceof OpacityAnimatable) {
            iRet = 4;
        } else if (animatableValue instanceof  IntArrayAnimatable) {
            iRet = 2;
        }

        return iRet;

    }
    /**
     * Copies every persisted field except the old frameOfSetAnimated, which the copy never needs.
     * The transient defaultObj is not copied either.
     */
    @Override
    public PropertyItem clone() {
        PropertyItem propertyItem = new PropertyItem(0);
        propertyItem.animatableObjectId = animatableObjectId;
        propertyItem.isAnimated = isAnimated;
        propertyItem.propertyType = propertyType;
        propertyItem.fFrameOfSetAnimated = fFrameOfSetAnimated;
        propertyItem.name = name;
        propertyItem.defaultValueStr = defaultValueStr;

        return propertyItem;
    }

    /**
     * Hashes only a subset of the fields that equals compares, so equal items still get equal
     * hashes.
     */
    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high half into its low half.
        int result = (int) (animatableObjectId ^ (animatableObjectId >>> 32));
        result = 31 * result + (isAnimated ? 1 : 0);
        result = 31 * result + propertyType;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
    public void migrateIfNeed() {
        // Copies only while the sentinel is still there. For example, an old record with
        // frameOfSetAnimated 30 gets fFrameOfSetAnimated 30.0.
        if (fFrameOfSetAnimated == Double.MIN_VALUE) {
            fFrameOfSetAnimated = frameOfSetAnimated;
        }
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PropertyItem)) return false;

        PropertyItem that = (PropertyItem) o;

        if (animatableObjectId != that.animatableObjectId) return false;
        if (isAnimated != that.isAnimated) return false;
        if (propertyType != that.propertyType) return false;
        // This is an exact double comparison, so 30.0 and 30.0000001 differ.
        if (fFrameOfSetAnimated != that.fFrameOfSetAnimated) return false;
        // TextUtils.equals counts two nulls as equal.
        if (!TextUtils.equals(defaultValueStr, that.defaultValueStr)) return false;
        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public String toString() {
        return "PropertyItem{" +
                "animatableObjectId=" + animatableObjectId +
                ", isAnimated=" + isAnimated +
                ", propertyType=" + propertyType +
                ", fFrameOfSetAnimated=" + fFrameOfSetAnimated +
                ", name='" + name + '\'' +

                '}';
    }

    public java.lang.reflect.Type getJsonTypeOfAnimateState() {
        Type type = null;
        switch (propertyType) {

            case 1:
            // Integer and opacity properties share an Integer-valued state. The anonymous
            // TypeToken subclass keeps the generic argument at runtime.
            case 4: {

                type = new TypeToken<AnimatableState<Integer>>() {
                }.getType();
            }
            break;
            case 2: {
                type = new TypeToken<AnimatableState<int[]>>() {
                }.getType();
            }
            break;
            default:
                throw new IllegalArgumentException("failed to find type for filter property:" + this.toString());

        }
        return type;
    }

    /**
     * A null argument clears defaultObj but leaves the previous defaultValueStr as it was.
     */
    public void setDefaultValue(Object obj) {
        if (obj != null) {
            this.defaultValueStr = ObjectSerializer.toJson(obj);
        }
        this.defaultObj = obj;
    }

}
