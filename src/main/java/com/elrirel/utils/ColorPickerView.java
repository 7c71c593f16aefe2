/*
 * Draws a color picker centred in the view: a filled circle showing the current color, a hue ring
 * around it, a vertical gradient rectangle with a draggable handle, and lines framing that
 * rectangle. Touches are turned into coordinates relative to the centre and tested against ring,
 * circle, rectangle and handle, and the matching drag sets centerPaint's color, which is both what
 * the circle shows and what the listener is told. The geometry, paints, color arrays and handle
 * bitmap are public fields to set before the view measures, draws or takes touches; the value math
 * treats the rectangle as spanning -rectBottom to rectBottom.
 */
package com.elrirel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    /**
     * onTouchStart fires on every press, onColorChanged during drags and on release over the
     * selected circle, and onColorSelected on every release or cancel.
     */
    public interface OnColorChangedListener {
        public void onColorSelected(int color);
        public void onColorChanged(int color);
        public void onTouchStart();
    }
    public Paint ringPaint;
    public Paint centerPaint;
    public Paint gradientPaint;
    public Paint crosshairPaint;
    public float radius;
    public float ringRadius;
    public int height;
    public int width;
    public float rectTop;
    public float rectBottom;
    public float rectLeft;
    public float rectRight;
    public RectF handleRect;
    public Shader gradientShader;
    public boolean isRectDragging;
    public float lastTouchX, lastTouchY;
    public OnColorChangedListener listener;
    public int[] hueColors;
    public int[] valueColors;
    public boolean hueDragging;
    public boolean valueDragging;
    public boolean hueSelected;
    public boolean hueHovered;
    public static Bitmap handleBitmap;
    public static int handleSize;

    public ColorPickerView(Context context) {
        super(context);
    }

    public final int lerpInt(int start, int stop, float amount)
    {
        // Rounds to the nearest int: lerpInt(0, 255, 0.5f) gives 0 + round(127.5) = 128.
        return start + java.lang.Math.round(amount * (stop - start));
    }

    public final boolean isInsideCircle(float x, float y, float radius) {
        boolean isInside = false;

        // Both sides are multiplied by PI, so this equals testing x²+y² < radius², and the edge
        // itself counts as outside.
        double distanFromOriginPow2 = java.lang.Math.PI*(x*x+y*y);
        double radiusPow2 = java.lang.Math.PI*radius*radius;

        if(distanFromOriginPow2 < radiusPow2)
            isInside = true;

        return isInside;
    }

    public final boolean isInsideRing(float x, float y, float radiusOut, float radiusIn) {
        boolean isInside = false;

        // The band is open at both edges; onTouchEvent passes ringRadius plus and minus half the
        // ring stroke, matching the ring's drawn width.
        double distanFromOriginPow2 = java.lang.Math.PI*(x*x+y*y);
        double outerRadiusPow2 = java.lang.Math.PI*radiusOut*radiusOut;
        double innerRadiusPow2 = java.lang.Math.PI*radiusIn*radiusIn;

        if(distanFromOriginPow2 < outerRadiusPow2 && distanFromOriginPow2 > innerRadiusPow2 )
            isInside = true;

        return isInside;
    }

    public final boolean isInsideRect(float x, float y){
        boolean isInside = false;

        if (x <= rectRight && x >= rectLeft && y <= rectBottom && y >= rectTop)
            isInside = true;

        return isInside;
    }
    public final int interpolateHue(int[] colors, float unit) {
        // Units outside 0..1 are clamped to the end colors, which also keeps colors[i + 1] inside
        // the array.
        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }

        // For 7 colors and unit 0.3, p = 1.8, so i = 1 and the result lies 80% of the way from
        // colors[1] to colors[2].
        float p = unit * (colors.length - 1);
        int i = (int) p;
        p -= i;

        int c0 = colors[i];
        int c1 = colors[i + 1];
        int a = lerpInt(Color.alpha(c0), Color.alpha(c1), p);
        int r = lerpInt(Color.red(c0), Color.red(c1), p);
        int g = lerpInt(Color.green(c0), Color.green(c1), p);
        int b = lerpInt(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    public final int interpolateValue(int[] colors,float mouseY) {
        int c0, c1;
        float p;
        // Needs at least three colors: above centre blends colors[0] to colors[1], below blends
        // colors[1] to colors[2]; with rectBottom 100, y = -50 gives p = 0.5 and y = 0 gives
        // colors[1].
        if (mouseY < 0){

            c0= colors[0];
            c1= colors[1];
            p = (mouseY+this.rectBottom)/this.rectBottom;
        }else{
            c0= colors[1];
            c1= colors[2];
            p = mouseY/this.rectBottom;
        }

        int a = lerpInt(Color.alpha(c0), Color.alpha(c1), p);
        int r = lerpInt(Color.red(c0), Color.red(c1), p);
        int g = lerpInt(Color.green(c0), Color.green(c1), p);
        int b = lerpInt(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    public void clampRect(RectF rect,float offsetY){
        rect.top   += offsetY;
        rect.bottom+= offsetY;

        // Shifts the handle by offsetY, then pins it so its centre stops at the rectangle's edge;
        // with rectTop -100 and handleSize 10, a top of -120 becomes -110 with bottom -90.
        if(java.lang.Math.abs(rect.top) > java.lang.Math.abs(this.rectTop-handleSize)){
            rect.top = this.rectTop-handleSize;
            rect.bottom = rect.top + 2*handleSize;
        }
        if(java.lang.Math.abs(rect.bottom) > java.lang.Math.abs(this.rectBottom+handleSize)){
            rect.bottom = this.rectBottom+handleSize;
            rect.top = rect.bottom - 2*handleSize;
        }

    }
    public OnColorChangedListener getmListener() {
        return listener;
    }
    @Override
    public void onDraw(Canvas canvas) {
        canvas.translate(width / 2, height / 2);

        // center
        canvas.drawCircle(0, 0, radius, centerPaint);
        if ((hueSelected || hueHovered)) {
            // Keep color of circle
            int color = centerPaint.getColor();
            // Draws an outline one stroke width outside the circle, opaque when selected and
            // translucent when hovered; setAlpha alters the paint's color, which is why the saved
            // color is put back with FILL afterwards.
            centerPaint.setStyle(Paint.Style.STROKE);
            if (hueSelected) {
                centerPaint.setAlpha(0xFF);
            } else if (hueHovered) {
                centerPaint.setAlpha(0x90);
            }
            canvas.drawCircle(0,0,radius+centerPaint.getStrokeWidth(),centerPaint);
            centerPaint.setStyle(Paint.Style.FILL);
            centerPaint.setColor(color);
        }

        // Ring
        RectF oval = new RectF(-ringRadius, -ringRadius, ringRadius, ringRadius);
        canvas.drawOval(oval, ringPaint);

        // Rectangle
        if(hueDragging){
            // While the hue is being dragged, the gradient's middle stop follows the chosen hue,
            // so the rectangle passes through it at its centre.
            valueColors[1] = centerPaint.getColor();
        }
        // The shader is rebuilt on every draw because valueColors may have changed; null positions
        // space the colors evenly from rectTop to rectBottom.
        gradientShader = new LinearGradient(0f, rectTop, 0f, rectBottom, valueColors, null, Shader.TileMode.MIRROR);
        gradientPaint.setShader(gradientShader);
        canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, gradientPaint);

        // Crosshair
        float crosshairOffset = crosshairPaint.getStrokeWidth() / 2;
        // Four lines frame the rectangle just outside its edges, each offset by half the stroke
        // width and extended past the corners so they meet.
        canvas.drawLine(rectLeft - crosshairOffset,rectTop-crosshairOffset-crosshairOffset, rectLeft - crosshairOffset, rectBottom+crosshairOffset+crosshairOffset, crosshairPaint);
        canvas.drawLine(rectLeft-crosshairOffset-crosshairOffset,rectTop-crosshairOffset, rectRight+crosshairOffset+crosshairOffset,rectTop-crosshairOffset, crosshairPaint);
        canvas.drawLine(rectRight+crosshairOffset, rectTop-crosshairOffset-crosshairOffset, rectRight+crosshairOffset, rectBottom+crosshairOffset+crosshairOffset, crosshairPaint);
        canvas.drawLine(rectLeft-crosshairOffset-crosshairOffset, rectBottom+crosshairOffset, rectRight+crosshairOffset+crosshairOffset, rectBottom+crosshairOffset, crosshairPaint);

        // handle
        canvas.drawBitmap(handleBitmap,null,handleRect,null);

        super.onDraw(canvas);
    }
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the view takes the stored width and height, around whose center it draws
        setMeasuredDimension(width, height);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isInRingTrack = false;
        boolean isInCircle = false;
        boolean isInRect = false;

        //Do offset to always get x,y from the center.
        float x = event.getX() - width/2;
        float y = event.getY() - height/2;

        //Update flags
        isInRingTrack = isInsideRing(x,y, ringRadius + ringPaint.getStrokeWidth()/2, ringRadius - ringPaint.getStrokeWidth()/2);
        isInCircle = isInsideCircle(x,y, radius);
        isInRect = isInsideRect(x,y);

        // Only down, move, up and cancel are handled; other actions return at once, and up and
        // cancel also return inside the switch, so the code after it runs for down and move only.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onTouchStart();
                }
                //Check where the user touch the screen and set flags
                hueDragging = isInRingTrack;
                valueDragging = isInRect;
                hueSelected = isInCircle;

                //Check if t user is dragging the Rectangle slider
                if(handleRect.contains(x,y)) {
                    // Pressing the handle starts a drag measured from this point, so later moves
                    // shift it by the finger's change in y instead of jumping.
                    isRectDragging = true;
                    lastTouchX = x;
                    lastTouchY = y;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                break;

            case MotionEvent.ACTION_CANCEL:
            // On release or cancel, a press still selected over the circle first reports its color
            // as changed; then every flag clears and onColorSelected fires.
            case MotionEvent.ACTION_UP:
                //The user is pressing the inner Circle
                if (hueSelected && isInCircle) {
                    if (listener != null) {
                        listener.onColorChanged(centerPaint.getColor());
                    }
                }

                // reset others flags to false
                if (hueDragging) {
                    hueDragging = false;
                }
                if (valueDragging)
                    valueDragging = false;
                if (hueSelected)
                    hueSelected = false;
                if (hueHovered)
                    hueHovered = false;
                isRectDragging = false;
                if (listener != null) {
                    listener.onColorSelected(centerPaint.getColor());
                }
                invalidate();
                return true;

            default:
                return true;
        }


        // When user make color selection
        if (hueDragging && isInRingTrack) {
            // atan2 gives -PI..PI with y growing downward: a touch right of centre maps to 0,
            // below to 0.25, and above to -0.25, which wraps to 0.75.
            float mAngle = (float) Math.atan2(y, x);
            // need to turn angle [-PI ; PI] into unit [0, 1] like hue values
            float unit = (float) (mAngle / (2 * Math.PI));
            if (unit < 0) {
                unit += 1;
            }
            centerPaint.setColor(interpolateHue(hueColors, unit));
            if (listener != null) {
                listener.onColorChanged(centerPaint.getColor());
            }

            // reset handle to correct position
            handleRect.top = -handleSize;
            handleRect.bottom = handleSize;


        } else if (valueDragging && isInRect) {

            centerPaint.setColor(interpolateValue(valueColors,y));
            if (listener != null) {
                listener.onColorChanged(centerPaint.getColor());
            }

            // reset handle to correct position
            handleRect.top = y - handleSize;
            handleRect.bottom = y + handleSize;
        }

        // A touch that starts on the circle selects it; leaving it then hovers and returning
        // selects.
        if(hueSelected && isInCircle) {				// Check if user is pointing the circle
            // user pressed circle
            hueSelected = true;
            hueHovered = false;
        } else if (hueHovered && isInCircle) {
            // user hovered over circle
            hueSelected = true;
            hueHovered = false;
        } else if (hueSelected || hueHovered) {
            // user move outside circle
            hueSelected = false;
            // Leaving the circle after selecting it switches to hovered, which draws the fainter
            // outline and means a release there sends no onColorChanged.
            hueHovered = true;
        } else {
            hueSelected = false;
            hueHovered = false;
        }


        if(isRectDragging){
            // offsetY is the change since the previous event, and the value is read at the
            // handle's centre, top plus handleSize, after clamping.
            float offsetY = y - lastTouchY;
            clampRect(handleRect,offsetY);
            centerPaint.setColor(interpolateValue(valueColors,handleRect.top+handleSize));
            if (listener != null) {
                listener.onColorChanged(centerPaint.getColor());
            }
            lastTouchX = x;
            lastTouchY = y;
        }

        invalidate();//重绘
        return true;
    }
    public void setmListener(OnColorChangedListener listener) {
        this.listener = listener;
    }
}
