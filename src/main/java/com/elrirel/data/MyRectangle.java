/*
 * Float rectangle stored as an origin plus width and height, which converts to an Android Rect or
 * RectF.
 */
package com.elrirel.data;

import android.graphics.Rect;
import android.graphics.RectF;

public class MyRectangle {
	public float x;
	public float y;
	public float w;
	public float h;
	public MyRectangle(){}

	/**
	 * Truncates each edge toward zero: for example, x 1.7 and w 2.6 give left 1 and right 4.
	 */
	public Rect toRect(){
		return new Rect((int)x, (int)y, (int)(x+w), (int)(y+h));
	}

	public RectF toRectF(){
		return new RectF(x, y, x+w, y+h);
	}
	/**
	 * Prints width and height in the second pair, not right and bottom.
	 */
	@Override
	public String toString() {
		return String.format("[%f,%f],[%f,%f]",x,y,w,h);
	}

	public MyRectangle(float x, float y, float w, float h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public MyRectangle(MyRectangle rect) {
		this.x = rect.x;
		this.y = rect.y;
		this.w = rect.w;
		this.h = rect.h;
	}
}
