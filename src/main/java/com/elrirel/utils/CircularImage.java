/*
 * Supplies a circular mask: createMask overrides the parent's hook and returns a bitmap the size
 * of the view holding an anti-aliased opaque oval that fills its bounds, transparent elsewhere.
 */
package com.elrirel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class CircularImage extends MaskedImage {
	public CircularImage(Context context) {
		super(context);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public Bitmap createMask() {
		// The view must already have a nonzero width and height, since Bitmap.createBitmap rejects
		// zero sizes.
		final Bitmap mask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(mask);

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(20);
		int w = getWidth();
		int h = getHeight();

		RectF rectF = new RectF(0, 0, w, h);

		canvas.drawOval(rectF,paint);
		return mask;

	}
}
