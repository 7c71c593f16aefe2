/*
 * A RectF that also implements Serializable and adds no members.
 */
package com.elrirel.utils;

import android.graphics.RectF;

import java.io.Serializable;

public class MyRectF extends RectF implements Serializable {

}
