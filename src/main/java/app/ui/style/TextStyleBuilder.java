/*
 * Holds a string with five colours and a typeface as a mutable, chainable style. Every field
 * starts at black, an empty string or the default typeface. Each setter replaces one field and
 * returns the same object, so calls can be chained. The getters read back every value except the
 * typeface, which is read from its public field.
 */
package app.ui.style;

import com.facebook.common.internal.Preconditions;

import android.graphics.Color;
import android.graphics.Typeface;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import app.resources.ResourceProvider;

public class TextStyleBuilder implements ResourceProvider {
    public String text;
    public int primaryColor;
    public int secondaryColor;
    public int tertiaryColor;
    public int strokeColor;
    public int backgroundColor;
    public Typeface typeface;

    public String getText() {
        return text;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public int getTertiaryColor() {
        return tertiaryColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    /**
     * All five colours default to opaque black, so a builder given no colours has identical text,
     * stroke and background colours.
     */
    public TextStyleBuilder() {
        primaryColor = Color.BLACK;
        secondaryColor = Color.BLACK;
        tertiaryColor = Color.BLACK;
        strokeColor = Color.BLACK;
        backgroundColor = Color.BLACK;
        text = "";
        this.typeface = Typeface.DEFAULT;
    }

    public TextStyleBuilder setText(@NonNull String text) {
        // Rejects null with an exception at call time, so this setter never replaces the
        // empty-string default with null.
        Preconditions.checkNotNull(text);
        this.text = text;
        return this;
    }

    /**
     * Colour ints are stored as given without any alpha check; 0 is fully transparent in ARGB.
     */
    public TextStyleBuilder setPrimaryColor(@ColorInt int primaryColor) {
        this.primaryColor = primaryColor;
        return this;
    }

    public TextStyleBuilder setSecondaryColor(@ColorInt int secondaryColor) {
        this.secondaryColor = secondaryColor;
        return this;
    }

    public TextStyleBuilder setTertiaryColor(@ColorInt int tertiaryColor) {
        this.tertiaryColor = tertiaryColor;
        return this;
    }

    public TextStyleBuilder setBackgroundColor(@ColorInt int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public TextStyleBuilder setStrokeColor(@ColorInt int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public TextStyleBuilder setTypeface(@NonNull Typeface typeface) {
        // Same null check as setText, so the Typeface.DEFAULT fallback is never replaced by null
        // through this setter.
        Preconditions.checkNotNull(typeface);
        this.typeface = typeface;
        return this;
    }
}
