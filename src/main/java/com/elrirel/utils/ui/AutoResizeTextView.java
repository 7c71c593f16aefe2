/*
 * Fits the text size to the view's content area by binary search, and can draw an outline stroke
 * and a per-line vertical gradient. Size changes, text edits and the line, caps, typeface and size
 * setters call adjustTextSize. It takes the padded area, using the default width and height while
 * the view is unmeasured, stores it in viewRect and widthLimit, and runs binarySearchTextSize with
 * the shared textSizer. The sizer measures with sizingPaint, a copy of the view paint, and writes
 * the extent it finds to textBounds, which getTextRect later reads. onDraw paints the stroke layer
 * first, then either the gradient lines or the normal text.
 */
package com.elrirel.utils.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.airbnb.lottie.sellelix.CharInfo;

import style.ResourceHolder;

import java.util.ArrayList;
import java.util.List;

import app.util2.AppUtils;

/**
 * Text view that auto adjusts text size to fit within the view.
 */
public class AutoResizeTextView extends AppCompatTextView {
    // Minimum text size for this text view
    public float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.0F,
            getResources().getDisplayMetrics());

    // Interface for resize notifications
    public interface TextChangeDelegate {
    }

    /**
     * Contract for one probe of the search: negative when the text at that size leaves more than 2
     * px spare in both directions, positive when it overflows either direction or wraps past the
     * line limit, and zero when it fits with at most 2 px spare on some side.
     */
    public interface TextSizer {
        int testSize(int size, RectF bounds);
    }

    /**
     * Set once in the constructor; binarySearchTextSize calls it for every probe, and each call
     * overwrites textBounds.
     */
    public final TextSizer textSizer;

    // Off screen paint used for text size work
    public TextPaint sizingPaint;
    // Space available for the text
    public final RectF viewRect = new RectF();

    // Maximum text size for this text view
    public float maxTextSize = 200;
    /**
     * Only setTextLimit writes it, and only with a positive value.
     */
    public float maxTextScale = 0;

    // Various text view states
    public int maxLines;
    /**
     * Copies of the values given to setLineSpacing, so the test layouts and getCurrentStaticLayout
     * wrap with the view's spacing; the defaults are plain single spacing.
     */
    public float mSpacingMult = 1.0f;
    public float mSpacingAdd = 0.0f;
    public boolean autoSizeEnabled = false;

    // Text view line count
    public int lineCountLimit = 1;

    /**
     * Copy of the last value passed to setGravity; the stroke and gradient passes in onDraw take
     * their horizontal alignment from it.
     */
    public int gravity;

    /**
     * Extent of the text at the size last probed, with its origin at 0,0; after a search it holds
     * the final probe, which need not be the size applied.
     */
    public RectF textBounds = new RectF();

    /**
     * Reused result lists: each call to getCharPositions or getCharPosition clears and refills the
     * same instance, so a list kept from an earlier call changes too.
     */
    public List<CharInfo> charInfos = new ArrayList<>();
    public List<Rect> charRects = new ArrayList<>();
    /**
     * Stroke paint, created on the first stroked draw and reconfigured from the view paint on
     * every draw.
     */
    public TextPaint measurePaint = null;
    /**
     * Layout from the last stroke pass; the gradient pass falls back to it when the view has no
     * layout of its own.
     */
    public StaticLayout drawLayout = null;

    public float strokeWidth = 3f;
    /**
     * Zero keeps the stroke pass off, as does a strokeWidth of zero or less.
     */
    public int strokeColor = 0;
    public boolean shaderPaint = false;
    /**
     * Colors for the vertical gradient; must hold at least two entries while shaderPaint is on,
     * since LinearGradient rejects fewer.
     */
    public int[] gradientColors;
    /**
     * Fallback size for the fit while the measured width or height is still 0; set through
     * set_defaultW and set_defaultH.
     */
    public int defaultWidth;
    public int defaultHeight;
    /**
     * Wrap width for the multi-line probe and getCurrentStaticLayout; adjustTextSize overwrites it
     * with the padded content width, and setTextLimit sets it only when positive.
     */
    public int widthLimit;
    public int heightLimit;

    public AutoResizeTextView(Context context) {
        this(context, null, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);


        maxTextSize = AppUtils.dpToPx(maxTextSize, context);
        // A separate copy, so probe sizes never touch the paint used for display; adjustTextSize
        // swaps in a fresh copy before each search.
        sizingPaint = new TextPaint(getPaint());
        // 0 here means no limit was stored; -1 is the value the probe treats as unlimited.
        if (maxLines == 0) {
            maxLines = -1;
        }
        // Tests whether the text at a given size fits the available space
        textSizer = new TextSizer() {
            @Override
            public int testSize(int suggestedSize, RectF availableSpace) {
                // Only the copy gets the probe size; the view's own size changes once, in
                // applyTextSize.
                getSizingPaint(AutoResizeTextView.this).setTextSize(suggestedSize);
                String currentText = getText().toString();
                // A one-line limit measures the text as a single unwrapped run: the height is the
                // font's line spacing and the width is the full text width.
                if (getMaxLines() == 1) {
                    // 单行文本时
                    textBounds.bottom = getSizingPaint(AutoResizeTextView.this).getFontSpacing();
                    textBounds.right = getSizingPaint(AutoResizeTextView.this).measureText(currentText);
                } else {
                    StaticLayout layout;
                    // 如果设置了宽度限制，则在遇到换行符且到宽度限制时自动换行
                    layout = new StaticLayout(currentText, getSizingPaint(AutoResizeTextView.this),
                            getWidthLimit(AutoResizeTextView.this), Layout.Alignment.ALIGN_NORMAL,
                            getSpacingMultiplier(AutoResizeTextView.this), getSpacingAdd(AutoResizeTextView.this), true);
                    // With a line limit, wrapping into more lines counts as too big whatever the
                    // height; for example, a limit of 2 with a 3-line wrap returns 1 at once.
                    if (getMaxLines() != -1 && layout.getLineCount() > getMaxLines()) {
                        return 1;
                    }

                    int maxLines = layout.getLineCount();
                    textBounds.bottom = layout.getHeight();

                    Log.d(TAG, "onTestSize: " + String.format("widthLimit:%d", getWidthLimit(AutoResizeTextView.this)));
                    // The width used is that of the widest line (its right minus its left,
                    // truncated to int), not the wrap width, so short wrapped text can still show
                    // spare width.
                    int maxWidth = -1;
                    for (int i = 0; i < layout.getLineCount(); i++) {
                        if (maxWidth < layout.getLineRight(i) - layout.getLineLeft(i)) {
                            maxWidth = (int) layout.getLineRight(i) - (int) layout.getLineLeft(i);
                        }
                    }

                    textBounds.right = maxWidth;
                }

                // Pins the rect at the origin so width() and height() equal the right and bottom
                // just measured.
                textBounds.offsetTo(0, 0);
                // Example with a 300 by 100 area: text of 250 by 40 leaves 50 and 60, both over 2,
                // so -1 (grow); 299 by 40 leaves 1 in width and nothing negative, so 0 (stop); 310
                // by 40 gives -10, so 1 (shrink).
                float textAreaHeight = availableSpace.height() - textBounds.height();
                float textAreaWidth = availableSpace.width() - textBounds.width();
                if (textAreaWidth > 2 && textAreaHeight > 2) { // 文字还有富余空间
                    return -1;
                } else if (textAreaHeight < 0 || textAreaWidth < 0) { // 文字超出显示范围
                    return 1;
                }
                return 0;
            }

        };
        // Enabled last, so any adjustTextSize call before this point returns early and the search
        // never runs while textSizer is unset.
        autoSizeEnabled = true;
    }

    /**
     * Cuts the line out of the given text using the layout's character offsets, including any
     * trailing line break; the text must be the one the layout was built from. Returns null
     * without a layout, and an empty string for null or empty text.
     */
    public static String getLineText(Layout layout, String text, int index) {
        if (layout == null) {
            return null;
        }
        int start = layout.getLineStart(index);
        int end = layout.getLineEnd(index);
        if (text != null && text.length() > 0) {
            return text.substring(start, end);
        } else {
            return "";
        }
    }

    /**
     * Resize the text size with default width and height
     */
    public void adjustTextSize() {
        if (!autoSizeEnabled) {
            return;
        }
        // The search floor; it is cast to int below, so a fractional minimum such as 31.5 px
        // starts the range at 31.
        float startSize = minTextSize; // 自定义最小字号

        // The content area is the measured size (or the default size before measuring) minus
        // compound padding, so drawables and padding shrink the space the text may fill.
        int heightLimit = this.getMyMeasuredHeight() - this.getCompoundPaddingBottom()
                - this.getCompoundPaddingTop();
        int widthLimit = (this.getMyMeasuredWidth() - this.getCompoundPaddingLeft()
                - this.getCompoundPaddingRight());
        // A zero or negative area, from an unmeasured view with no defaults or from padding larger
        // than the view, leaves the current size unchanged.
        if (widthLimit <= 0) return;
        if (heightLimit <= 0) return;
        Log.d(TAG, "adjustTextSize: " + String.format("TextWidthLimit=%d,TextHeightLimit=%d", widthLimit, heightLimit));
        // A fresh copy picks up typeface and other paint settings changed since the last fit.
        sizingPaint = new TextPaint(getPaint());
        // widthLimit is the wrap width the multi-line probe reads; viewRect, whose left and top
        // stay 0, is the space every probe is compared with.
        this.widthLimit = widthLimit;
        this.viewRect.right = widthLimit;
        this.viewRect.bottom = heightLimit;
        // Searches from minTextSize up to maxTextSize, probing the current text size first.
        applyTextSize((int) startSize, (int) getTextSize());
        Log.d(TAG, "adjustTextSize: Finish");
    }

    /**
     * 二分法处理大小。
     *
     * @param startSize        开始测试大小
     * @param heightLimit      字号上限
     * @param suggestedMinSize 首次测试的字号
     * @param sizeTester       测试类
     * @param availableSpace   文字显示范围
     * @return 合适的字号
     */
    public final int binarySearchTextSize(int startSize, int heightLimit, int suggestedMinSize,
                                          TextSizer sizeTester, RectF availableSpace) {
        // The inclusive range runs from startSize to heightLimit - 1; heightLimit here is the
        // upper size bound, not a height.
        int size = heightLimit - 1;
        // 上次测试到的最大字体
        int lastSuitableSize = startSize;

        int suggestedSize = suggestedMinSize;

        // Trace with range 12..199 and a first probe of 40: too small, so the low end becomes 41
        // and the next probe 120; too big, so the high end becomes 119 and the next probe 80; an
        // exact fit at 80 returns 80. Without an exact fit, the value recorded last is returned.
        while (startSize <= size) {
            int sizeTestResult = sizeTester.testSize(suggestedSize, availableSpace);
            if (sizeTestResult < 0) { // Too small to fill available space
                lastSuitableSize = suggestedSize;
                startSize = suggestedSize + 1;
                suggestedSize = (startSize + size) / 2;
            } else if (0 < sizeTestResult) { // Too big
                // Records the size just below a too-big probe; if the range empties now, that size
                // is returned untested.
                size = suggestedSize - 1;
                lastSuitableSize = size;
                suggestedSize = (startSize + size) / 2;
            } else { // text just fills available space
                lastSuitableSize = suggestedSize;
                return lastSuitableSize;
            }
        }

        return lastSuitableSize;
    }

    /**
     * 返回字符位置信息
     */
    public List<Rect> getCharPosition() {
        // Returns one rect per UTF-16 char index, in layout coordinates: each char spans from its
        // own primary horizontal to the next one's, and the last char of a line ends at the line's
        // right edge. For example, offsets 0 and 10 with a line right of 22 give rects 0-10 and
        // 10-22.
        Layout layout = this.getLayout();
        if (layout == null) {
            // Called only for its side effect; the result is discarded and the layout is fetched
            // again.
            this.getExtendedPaddingBottom();
            layout = this.getLayout();
            if (layout == null) {
                // Without a layout, the list comes back as the previous call left it, since it is
                // cleared only below.
                return charRects;
            }
        }
        charRects.clear();
        CharSequence text = getText();
        String st = new StringBuilder(text).toString();
        if (TextUtils.isEmpty(st)) {
            return charRects;
        }
        int lineCount = layout.getLineCount();
        Rect rect = new Rect();
        for (int i = 0; i < lineCount; i++) {
            // getLineBounds returns the line baseline and fills the line bounds used for the rectangle.
            int b = layout.getLineBounds(i, rect);
            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            // j advances inside the body so that x2 can read the next index.
            for (int j = start; j < end; ) {
                float x1 = layout.getPrimaryHorizontal(j);//水平坐标
                j++;
                float x2;
                if (j < end) {
                    x2 = layout.getPrimaryHorizontal(j);
                } else {
                    x2 = rect.right;
                }
                Rect rectFTmp = new Rect();
                rectFTmp.left = (int) x1;
                rectFTmp.top = rect.top;
                rectFTmp.bottom = rect.bottom;
                rectFTmp.right = (int) x2;
                charRects.add(rectFTmp);
            }
        }
        return charRects;
    }

    /**
     * Same walk as getCharPosition, but each entry is a CharInfo that holds the rect plus the
     * baseline that getLineBounds returns for its line.
     */
    public List<CharInfo> getCharPositions() {
        Layout layout = this.getLayout();
        if (layout == null) {
            // 如果没有Layout,首先强制Layout
            this.getExtendedPaddingBottom();
            layout = this.getLayout();
            if (layout == null) {
                return charInfos;
            }
        }
        charInfos.clear();
        CharSequence text = getText();
        String st = new StringBuilder(text).toString();
        if (TextUtils.isEmpty(st)) {
            return charInfos;
        }
        int lineCount = layout.getLineCount();
        Rect rc = new Rect();

        for (int i = 0; i < lineCount; i++) {
            //get line bounds
            int b = layout.getLineBounds(i, rc);
            // get start char index for the line
            int start = layout.getLineStart(i);
            //get end char index for the line
            int end = layout.getLineEnd(i);
            for (int j = start; j < end; ) {
                float x1 = layout.getPrimaryHorizontal(j);//水平坐标//得到j字符开始水平坐标
                j++;
                float x2;
                if (j < end) {//只有中间字符才适用
                    x2 = layout.getPrimaryHorizontal(j);//得到字符在第i行上开始的水平坐标。
                } else {
                    x2 = rc.right;
                }
                /**
                 * 得到当前字符的位置
                 */
                Rect rect = new Rect();
                rect.left = (int) x1;
                // As in getCharPosition, the top comes from the line bounds, and the baseline is
                // stored separately.
                rect.top = rc.top;
                rect.bottom = rc.bottom;
                rect.right = (int) x2;
                CharInfo info = new CharInfo();
                info.rc = rect;
                info.baseline = b;
                charInfos.add(info);
            }
        }
        return charInfos;
    }

    /**
     * Builds a new layout on each call that matches the multi-line probe: sizingPaint at the size
     * of its last probe, widthLimit and the stored spacing.
     */
    public StaticLayout getCurrentStaticLayout() {
        return new StaticLayout(getText(), sizingPaint, widthLimit, Layout.Alignment.ALIGN_NORMAL,
                mSpacingMult, mSpacingAdd, true);
    }

    /**
     * Returns the limit this class stores, where -1 means no limit.
     */
    @Override
    public int getMaxLines() {
        return maxLines;
    }

    /**
     * Falls back to defaultHeight while unmeasured, so a fit can run before the first layout pass.
     */
    public int getMyMeasuredHeight() {
        if (getMeasuredHeight() > 0) {
            return getMeasuredHeight();
        }
        return defaultHeight;
    }

    public int getMyMeasuredWidth() {
        if (getMeasuredWidth() > 0) {
            return getMeasuredWidth();
        }
        return defaultWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Starts from the view's hit rect in parent coordinates; where textBounds is larger, it grows
     * that side about the center to the text's size. Example: a hit rect with left 100 and width
     * 200, and text 260 wide, give deltaW 60, so left 70 and right 330.
     */
    public RectF getTextRect() {
        Rect rc = new Rect();
        getHitRect(rc);
        RectF rcF = new RectF();
        //单行文字时不居中
        int deltaW = (int) textBounds.width() - rc.width();
        int deltaH = (int) textBounds.height() - rc.height();
        if (deltaW > 0) {
            rcF.left = rc.left - deltaW / 2;
            rcF.right = rcF.left + (int) textBounds.width();
        } else {
            rcF.left = rc.left;
            rcF.right = rc.right;
        }
        if (deltaH > 0) {
            rcF.top = rc.top - deltaH / 2;
            rcF.bottom = rcF.top + (int) textBounds.height();
        } else {
            rcF.top = rc.top;
            rcF.bottom = rc.bottom;
        }
        return rcF;
    }

    public int get_defaultH() {
        return defaultHeight;
    }

    public int get_defaultW() {
        return defaultWidth;
    }

    public void setTextChangeDelegate(TextChangeDelegate delegate) {
    }

    /**
     * Set the limit size of this TextView
     */
    public void setTextLimit(int widthLimit, int heightLimit, float maxTextScale) {
        // Only positive arguments replace the stored values, so passing 0 keeps the previous one.
        if (widthLimit > 0) this.widthLimit = widthLimit;
        if (heightLimit > 0) this.heightLimit = heightLimit;
        if (maxTextScale > 0) this.maxTextScale = maxTextScale;
    }

    /**
     * Taken as pixels, like the sizes the search applies, and put into effect at once by a refit.
     */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        adjustTextSize();
    }

    /**
     * The argument is not read; the call only turns the gradient pass off and redraws.
     */
    public void setFontYangshi(ResourceHolder fontYangshi) {
        this.shaderPaint = false;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        String text = getText().toString();
        // The stroke pass runs only with a positive width and a nonzero color; it draws first, so
        // the fill drawn below lands on top of the outline.
        if (strokeWidth > 0 && strokeColor != 0) {
            // The paint is created once; size, typeface, flags and alpha are copied from the view
            // paint on each draw, so the outline tracks the fill.
            TextPaint paint = this.measurePaint;
            if (paint == null) {
                paint = new TextPaint();
                this.measurePaint = paint;
            }
            Paint poat = getPaint();
            paint.setTextSize(poat.getTextSize());
            measurePaint.setTypeface(poat.getTypeface());
            measurePaint.setFlags(poat.getFlags());
            measurePaint.setAlpha(poat.getAlpha());
            //设置效果为描边
            measurePaint.setStyle(Paint.Style.STROKE);
            //设置描边颜色
            measurePaint.setColor(strokeColor);
            //设置笔画的宽度
            measurePaint.setStrokeWidth(strokeWidth);
            measurePaint.setStrokeJoin(Paint.Join.ROUND);
            measurePaint.measureText(text);
            float lineWidth = measurePaint.measureText(text);
            float drwaY = getBaseline();//获取基准线
            float drawX = (getWidth() - lineWidth) / 2;
            int gravity = getGravity();
            Layout.Alignment layoutAlignment;
            // Uses the horizontal part of the stored gravity; left, start or no horizontal
            // gravity gives the normal alignment.
            switch (this.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.CENTER_HORIZONTAL:
                    layoutAlignment = Layout.Alignment.ALIGN_CENTER;
                    break;
                case Gravity.RIGHT:
                    layoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
                default:
                    layoutAlignment = Layout.Alignment.ALIGN_NORMAL;
                    break;
            }
            // Lays the text across the full view width and draws it at the canvas origin; the
            // layout is kept in drawLayout for the gradient pass.
            drawLayout = new StaticLayout(text, measurePaint, getWidth(), layoutAlignment, 1.0F, 0.0F, true);
            drawLayout.draw(canvas);
        }
        // 对文字进行渐变画笔处理
        if (shaderPaint) {
            // The gradient pass replaces super.onDraw, so the normal fill is not drawn while it is
            // on. Lines come from the view's layout, else the last stroke layout, else a fresh
            // layout built with the view paint.
            int lines;
            Layout layout;
            if (this.getLayout() != null) {
                lines = this.getLineCount();
                layout = this.getLayout();
            } else if (drawLayout != null) {
                lines = drawLayout.getLineCount();
                layout = drawLayout;
            } else {
                layout = new StaticLayout(text, getPaint(), getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                lines = layout.getLineCount();
            }
            TextPaint tp = new TextPaint(getPaint());
            // An opaque base color, so the shader colors are drawn at full alpha.
            tp.setColor(Color.BLACK);
            tp.drawableState = getDrawableState();
            Paint.FontMetrics fm = tp.getFontMetrics();

            // The line step is the font's ascent-to-descent height rounded up, later scaled by the
            // source layout's spacing.
            int firstLineY = (int) Math.ceil(fm.descent - fm.ascent);
            int nextLineHeight = 0;
            Layout.Alignment layoutAlignment;
            switch (this.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.CENTER_HORIZONTAL:
                    layoutAlignment = Layout.Alignment.ALIGN_CENTER;
                    break;
                case Gravity.RIGHT:
                    layoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
                default:
                    layoutAlignment = Layout.Alignment.ALIGN_NORMAL;
                    break;
            }

            for (int i = 0; i < lines; i++) {
                String line = getLineText(layout, getText().toString(), i);
                // Strips CR and LF so each per-line layout stays on one line; a one-char line is
                // left as is.
                if (line.length() > 1) {
                    line = line.replaceAll("\r|\n", "");
                }
                // Laid out once to find this line's baseline, so the gradient spans from its top
                // to its bottom font metric, then laid out again with the shader on the paint.
                StaticLayout l0 = new StaticLayout(line, tp, getWidth(), layoutAlignment, 1F, 0F, true);
                int lineBaseline = l0.getLineBaseline(0);
                tp.setShader(new LinearGradient(0, lineBaseline + fm.top, 0, lineBaseline + fm.bottom, gradientColors, null, Shader.TileMode.CLAMP));
                StaticLayout layoutTmp = new StaticLayout(line, tp, getWidth(), layoutAlignment, 1F, 0F, true);
                int w = getWidth();
                float staticTextSize = tp.getTextSize();
                canvas.save();
                canvas.translate(0, nextLineHeight);
                layoutTmp.draw(canvas);
                canvas.restore();
                // The int += float truncates: with an ascent-to-descent height of 37.4 the step is
                // 38, and at spacing 1.2 with add 0 each line adds 45.6, giving offsets 0, 45 and
                // 90.
                nextLineHeight += firstLineY * layout.getSpacingMultiplier() + layout.getSpacingAdd();
            }
            tp.setShader(null);
        } else {
            super.onDraw(canvas);
        }
    }

    static final String TAG = "AutoResizeTextView";

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits only when the size really changed, since the content area depends on it.
        if (w == oldw && h == oldh) {
            return;
        }
        adjustTextSize();
    }

    @Override
    public void onTextChanged(final CharSequence text, final int start,
                              final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // Every edit refits, with the current size as the first probe.
        adjustTextSize();
    }

    @Override
    public void setAllCaps(boolean allCaps) {
        super.setAllCaps(allCaps);
        adjustTextSize();
    }

    @Override
    public void setGravity(int gravity) {
        // Kept for the alignment used by onDraw's own passes.
        this.gravity = gravity;
        super.setGravity(gravity);
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        // Stored for the probes; no refit runs here, so the new spacing takes effect at the next
        // fit.
        mSpacingMult = mult;
        mSpacingAdd = add;
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        // Stored as the line limit that the probe enforces.
        maxLines = lines;
        adjustTextSize();
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        adjustTextSize();
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        maxLines = 1;
        adjustTextSize();
    }


    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine) {
            maxLines = 1;
        } else {
            // -1 lifts the line limit in the probe.
            maxLines = -1;
        }
        adjustTextSize();
    }

    @Override
    public void setTextSize(float size) {
        // sizingPaint gets the raw value, but adjustTextSize replaces sizingPaint with a fresh
        // copy of the view paint whenever its area checks pass.
        super.setTextSize(size);
        if (sizingPaint != null) {
            sizingPaint.setTextSize(size);
        }
        adjustTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;

        // Without a context, the system display metrics are used for the conversion.
        if (c == null)
            r = Resources.getSystem();
        else
            r = c.getResources();

        float applied = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        // The converted size goes only to sizingPaint, and the refit follows.
        if (sizingPaint != null) {
            sizingPaint.setTextSize(applied);
        }
        adjustTextSize();
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        adjustTextSize();
    }

    public void set_defaultH(int defaultH) {
        this.defaultHeight = defaultH;
    }

    public void set_defaultW(int defaultW) {
        this.defaultWidth = defaultW;
    }

    public void setmStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        this.invalidate();
    }

    public void setmStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        this.invalidate();
    }

    public void setShaderPaint(boolean shaderPaint) {
        this.shaderPaint = shaderPaint;
    }

    // 帮助方法
    public static TextPaint getSizingPaint(AutoResizeTextView view) {
        return view.sizingPaint;
    }

    public static int getWidthLimit(AutoResizeTextView view) {
        return view.widthLimit;
    }

    public final void applyTextSize(int startSize, int suggestedSize) {
        // The range runs from startSize to maxTextSize - 1; the result is applied in pixels
        // through super, which skips this class's setTextSize overrides and their refit.
        int newSize = binarySearchTextSize(startSize, (int) maxTextSize, suggestedSize, textSizer, viewRect);
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
    }

    public static float getSpacingMultiplier(AutoResizeTextView view) {
        return view.mSpacingMult;
    }

    public static float getSpacingAdd(AutoResizeTextView view) {
        return view.mSpacingAdd;
    }

}
