/*
 * Holds a text layer's text, font, colors, style flags and laid-out character geometry. Setting
 * the text through the constructor or setText also builds two maps: a per-UTF-16-index range from
 * TextLayer.Xc and a table of lines split at each '\n' or '\r'. Geometry arrives later through
 * setFullTextPos, which also derives the per-character points and the overall bound.
 * textLayoutVersion is increased whenever the text or the layout changes. Style flags are kept as
 * name strings in styeFlags. migratePaintFlags moves the older eFlag list into them, and
 * setPaintFlag applies them to an android Paint. getDPF produces an equality key from the fields
 * that affect layout.
 */
package com.airbnb.lottie.model;

import android.app.Application;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Pair;

import app.async.Predicate;
import app.config.MakerHub;
import app.geometry.CodePointIterator;
import app.render.CacheKey2;
import app.util2.AppLogger;
import app.util2.ListUtils;
import app.util2.MapUtils;

import com.airbnb.lottie.sellelix.CharInfo;
import com.airbnb.lottie.model.layer.TextLayer;
import com.alibaba.fastjson.annotation.JSONField;
import com.elrirel.data.maker_entity.FontNameAndPath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.nustaq.serialization.annotations.Version;

import colors.ColorDefaults;

/**
 * Text data for text layers.
 */
public class DocumentData implements Serializable {
    static final String TAG = DocumentData.class.getSimpleName();

    public int textAlign = 3;
    public boolean isVerticalText = false; //竖排文字
    public int fillColor = ColorDefaults.defaultFillColor;
    public int strokeColor = ColorDefaults.defaultStrokeColor;
    public PointF vertexSpace = new PointF(); //字顶点间的横纵空间
    public float tracking = 0; //相邻字元的间隔，可负
    public boolean strokeOverFill = false; //是否描边盖填充，此值为true，则描边会画在填充上面
    public ArrayList<eFlag> paintFlags = new ArrayList<>();//方在StyeFlags里
    /*整个文字偏移到(0, 0)时的文字bound*/
    public Rect textbound = new Rect();
    /*文字在 textbound内的坐标*/
    public List<PointF> textPts = new ArrayList<>();
    /*可用于描线*/
    public List<CharInfo> textPos = new ArrayList<>();
    /**
     * Transient, so it starts at 0 after deserialization or clone. setText and setFullTextPos each
     * increase it by one.
     */
    public transient long textLayoutVersion;

    /*range中的key代表下标，value则代表了开始和结束的百分比*/
    public Map<Integer, Pair<Integer, Integer>> index2percentagerange = new HashMap<>();
    public Map<Integer, TextLineInfo> lineindex2linecharcount = new HashMap<>();//line对应的字元个数
    public float size;
    public String text;
    /**
     * Transient cache filled by getFont(Context) and cleared by setFont.
     */
    protected transient Typeface font;
    public FontNameAndPath fontInfo;
    @Version(23)
    public List<String> styeFlags = new ArrayList<>(); //样式
    public float strokeWidth = 0f;

    public DocumentData() {
    }

    public DocumentData(String text, FontNameAndPath fontInfo, int textAlign, float size, boolean strokeOverFill) {
        this.text = text;
        this.fontInfo = fontInfo;
        this.size = size;
        this.fillColor = ColorDefaults.defaultFillColor;
        this.textAlign = textAlign;
        this.strokeOverFill = strokeOverFill;

        CodePointIterator codePointIterator = new CodePointIterator(text);
        TextLineInfo lineInfo = new TextLineInfo();
        int lineIndex = 0;
        int fromIndex = 0;
        char[] c = null;
        while (codePointIterator.hasNext()) {
            fromIndex = codePointIterator.position();
            int from = TextLayer.Xc(fromIndex, text.length());
            c = codePointIterator.nextChars();
            int to = TextLayer.Xc(fromIndex + c.length, text.length());

            for (int i = 0; i < c.length; i++) {
                index2percentagerange.put(fromIndex + i, new Pair(from, to));
            }
            if (c.length == 1) {
                // A line break still receives a range entry but is not counted in any line's
                // charcount.
                if (c[0] == '\n' || c[0] == '\r') {//换行
                    lineInfo.endIndex = fromIndex - 1;
                    lineindex2linecharcount.put(lineIndex, lineInfo);
                    lineIndex++;
                    lineInfo = new TextLineInfo();
                    lineInfo.fromIndex = fromIndex + 1;
                    continue;
                }
            }
            lineInfo.charcount += c.length;
        }
        // c is null only when the text had no code points. Otherwise the last line is closed here,
        // with endIndex set to the start index of the final code point.
        if (c != null) {
            lineInfo.endIndex = text.length() - c.length;
            lineindex2linecharcount.put(lineIndex, lineInfo);
        }
    }

    /**
     * The first check returns the cached typeface without locking; the second, under the lock,
     * stops two threads from loading it twice.
     */
    public Typeface getFont(Context context) {
        if (font != null)
            return font;

        synchronized (this) {
            if (font != null)
                return font;

            try {
                font = fontInfo.getTypeFace(context);
                return font;
            } catch (Exception ex) {
                AppLogger.logException(TAG, ex);
                return Typeface.DEFAULT;
            }
        }
    }

    public Typeface getFont() {
        // Without an application context no font can be loaded, so the default typeface is
        // returned.
        Application app = MakerHub.getApplication();
        if (app == null)
            return Typeface.DEFAULT;

        return getFont(app);
    }

    /**
     * Sets the font info and drops the cached typeface so it is loaded again on demand.
     */
    public void setFont(FontNameAndPath fontInfo) {
        this.fontInfo = fontInfo;
        synchronized (this) {
            font = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DocumentData)) return false;

        DocumentData that = (DocumentData) o;

        // Compares the style, text and layout fields plus both index maps. paintFlags, the cached
        // font and textLayoutVersion take no part.
        if (Float.compare(that.size, size) != 0) return false;
        if (textAlign != that.textAlign) return false;
        if (isVerticalText != that.isVerticalText) return false;
        if (fillColor != that.fillColor) return false;
        if (strokeColor != that.strokeColor) return false;
        if (Float.compare(that.strokeWidth, strokeWidth) != 0) return false;
        if (Float.compare(that.tracking, tracking) != 0) return false;
        if (strokeOverFill != that.strokeOverFill) return false;
        if (text != null ? !text.equals(that.text) : that.text != null) return false;
        if (fontInfo != null ? !fontInfo.equals(that.fontInfo) : that.fontInfo != null) return false;
        if (vertexSpace != null ? !vertexSpace.equals(that.vertexSpace) : that.vertexSpace != null) return false;
        if (textbound != null ? !textbound.equals(that.textbound) : that.textbound != null) return false;
        if (textPts != null ? !textPts.equals(that.textPts) : that.textPts != null) return false;
        if (textPos != null ? !textPos.equals(that.textPos) : that.textPos != null) return false;
        if (!MapUtils.mapsEqual(index2percentagerange, that.index2percentagerange))
            return false;
        if (!MapUtils.mapsEqual(lineindex2linecharcount, that.lineindex2linecharcount))
            return false;
        return styeFlags != null ? styeFlags.equals(that.styeFlags) : that.styeFlags == null;
    }

    @Override
    public int hashCode() {
        // Uses only text, the font info and size, while equals compares many more fields.
        return (int) ((Objects.hashCode(text) * 31 + Objects.hashCode(fontInfo)) * 31 + size);
    }

    /**
     * Looks up the first character of the line and returns its baseline from textPos. An unknown
     * line or a start index out of range returns 0.
     */
    public float getBaseLine(int lineIndex) {
        TextLineInfo lineInfo = lineindex2linecharcount.get(lineIndex);
        if (lineInfo == null || lineInfo.fromIndex < 0 || lineInfo.fromIndex >= textPos.size())
            return 0;

        return textPos.get(lineInfo.fromIndex).baseline;
    }

    public Rect getBound() {
        return textbound;
    }

    public Point getCenterPoint() {
        // Integer division: a bound of (0, 0, 11, 5) gives the center (5, 2).
        return new Point(textbound.left + textbound.width() / 2, textbound.top + textbound.height() / 2);
    }

    public CacheKey2 getDPF() {
        // The flag lists are copied, so later edits to this document leave an existing key
        // unchanged. Colors, stroke width and tracking are not part of the key.
        DocumentDataDpf dpf = new DocumentDataDpf(text, fontInfo, size, textAlign, isVerticalText, strokeOverFill, new ArrayList<>(paintFlags), new ArrayList<>(styeFlags));
        return dpf;
    }

    /*真字元串的*/
    public List<CharInfo> getFullTextPos() {
        return textPos;
    }

    /**
     * 注意这个要和需要画线的地方保持要一致
     */
    public Rect getPartBound(int startInclusive, int endExclusive) {
        Rect rc = new Rect();
        // Only the end is clamped to the number of laid-out characters; startInclusive must
        // already be 0 or more. An empty range returns an empty Rect.
        endExclusive = Math.min(endExclusive, textPos.size());
        for (int i = startInclusive; i < endExclusive; i++) {
            // Rect.union ignores empty rectangles and adopts the first non-empty one, so blank
            // characters do not widen the bound.
            rc.union(textPos.get(i).rc);
        }

        return rc;
    }

    public Rect getPartRectOfTextDraw(int startInclusive, int endExclusive) {
        Rect rc = new Rect();
        endExclusive = Math.min(endExclusive, textPos.size());
        for (int i = startInclusive; i < endExclusive; i++) {
            // Uses each character's text-draw rectangle instead of its layout rect, so this can
            // differ from getPartBound for the same range.
            rc.union(textPos.get(i).toTextDrawRect());
        }

        return rc;
    }

    @JSONField(serialize = false)
    public long getTextLayoutVersion() {
        return textLayoutVersion;
    }

    public List<PointF> getTextPts() {
        return textPts;
    }

    public boolean isBold() {
        return styeFlags.contains(eFlag.BOLD.name());
    }

    public boolean isITALIC() {
        return styeFlags.contains(eFlag.ITALIC.name());
    }

    public boolean isUnderline() {
        return styeFlags.contains(eFlag.UNDERLINE.name());
    }

    /**
     * Adds a style flag; CLEAR removes all flags. Returns whether the styles changed.
     */
    public boolean addPaintFlag(eFlag flag) {
        // CLEAR also empties the older paintFlags list, but it reports a change only if style
        // names were actually removed.
        if (flag.equals(eFlag.CLEAR)) {
            paintFlags.clear();
            if (styeFlags.isEmpty())
                return false;
            styeFlags.clear();
            return true;
        }
        String flagName = flag.name();
        // Names that are already present are not added again, and that case returns false.
        if (!styeFlags.contains(flagName)) {
            styeFlags.add(flagName);
            return true;
        }
        return false;
    }

    public void clearAllStyle() {
        styeFlags.clear();
    }

    public void clearPaintFlag(Paint paint, boolean setAntiAlias) {
        paint.setFlags(paint.getFlags() & ~(Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG));
        paint.setTextSkewX(0);
        paint.setAntiAlias(setAntiAlias);
    }

    public boolean migratePaintFlags() {
        if (styeFlags == null)
            styeFlags = new ArrayList<>();

        // Older eFlag entries become name strings, skipping CLEAR, without checking for names
        // already present. The result is true whenever the old list was non-empty, even if it held
        // only CLEAR.
        if (paintFlags.size() > 0) {
            for (final eFlag f : paintFlags) {
                if (f == eFlag.CLEAR)
                    continue;
                styeFlags.add(f.name());
            }
            paintFlags.clear();
            return true;
        }
        return false;
    }

    public boolean removePaintFlag(final eFlag eFlag) {
        final String flagName = eFlag.name();
        int last = ListUtils.removeMatching(styeFlags, new Predicate<Boolean, String>() {
            @Override
            public Boolean Func1(String arg1) {
                return flagName.equals(arg1);
            }
        });
        // True only when ListUtils.removeMatching returns a positive value.
        return last > 0;
    }

    public void setFullTextPos(List<CharInfo> fullTextPos) {
        // The CharInfo objects themselves are shared with the caller's list, not copied.
        textPos.clear();
        textPos.addAll(fullTextPos);

        textPts.clear();
        for (CharInfo b : fullTextPos) {
            // Each point is a character's left edge on its baseline.
            textPts.add(new PointF(b.rc.left, b.baseline));
        }

        // The bound is reset to empty so that the first union adopts the first non-empty character
        // rect.
        textbound.set(0, 0, 0, 0);
        for (int i = 0; i < textPos.size(); i++) {
            CharInfo rc = textPos.get(i);
            textbound.union(rc.rc);
        }

        textLayoutVersion++;
    }

    public void setPaintFlag(Paint paint, boolean setAntiAlias) {
        int flags = paint.getFlags();

        float fskew = 0;
        // With no style names, underline and fake bold are cleared and the skew stays 0, just as
        // if every flag were off.
        if (styeFlags.isEmpty()) {//不考虑字形
            flags &= ~Paint.UNDERLINE_TEXT_FLAG;
            flags &= ~Paint.FAKE_BOLD_TEXT_FLAG;
        } else {
            if (isUnderline())
                flags |= Paint.UNDERLINE_TEXT_FLAG;
            else
                flags &= ~Paint.UNDERLINE_TEXT_FLAG;

            if (isBold())
                flags |= Paint.FAKE_BOLD_TEXT_FLAG;
            else
                flags &= ~Paint.FAKE_BOLD_TEXT_FLAG;

            // Italic is simulated by skewing the text by -0.5; otherwise the skew is set back to
            // 0.
            if (isITALIC())
                fskew = -0.5f;
        }

        paint.setFlags(flags);
        paint.setTextSkewX(fskew);
        paint.setAntiAlias(setAntiAlias);
    }

    public void setText(String text) {
        // TextUtils.equals treats two nulls as equal. Unchanged text returns early, so the version
        // is not increased and the maps are not rebuilt.
        if (TextUtils.equals(text, this.text))
            return;
        this.text = text;
        textLayoutVersion++;
        // Both maps are cleared before the rebuild; the rebuild repeats the constructor's walk
        // exactly.
        index2percentagerange.clear();
        lineindex2linecharcount.clear();

        CodePointIterator codePointIterator = new CodePointIterator(text);
        TextLineInfo lineInfo = new TextLineInfo();
        int lineIndex = 0;
        int fromIndex = 0;
        char[] c = null;
        while (codePointIterator.hasNext()) {
            fromIndex = codePointIterator.position();
            int from = TextLayer.Xc(fromIndex, text.length());
            c = codePointIterator.nextChars();
            int to = TextLayer.Xc(fromIndex + c.length, text.length());

            for (int i = 0; i < c.length; i++) {
                index2percentagerange.put(fromIndex + i, new Pair(from, to));
            }
            if (c.length == 1) {
                if (c[0] == '\n' || c[0] == '\r') {//换行
                    lineInfo.endIndex = fromIndex - 1;
                    lineindex2linecharcount.put(lineIndex, lineInfo);
                    lineIndex++;
                    lineInfo = new DocumentData.TextLineInfo();
                    lineInfo.fromIndex = fromIndex + 1;
                    continue;
                }
            }
            lineInfo.charcount += c.length;
        }
        if (c != null) {
            lineInfo.endIndex = text.length() - c.length;
            lineindex2linecharcount.put(lineIndex, lineInfo);
        }
    }

    @Override
    public DocumentData clone() {
        // The constructor rebuilds the line and range maps from the text. putAll then overwrites
        // the range entries with this instance's values.
        DocumentData documentData = new DocumentData(text, fontInfo, textAlign, size, strokeOverFill);
        documentData.isVerticalText = isVerticalText;
        documentData.fillColor = fillColor;
        documentData.strokeColor = strokeColor;
        documentData.strokeWidth = strokeWidth;
        // Geometry is copied deeply, with new PointF and CharInfo objects, so the clone's points
        // and rects can change independently. paintFlags, the cached font and textLayoutVersion
        // are not copied.
        documentData.textbound.set(textbound);
        documentData.strokeOverFill = strokeOverFill;
        documentData.tracking = tracking;
        documentData.vertexSpace.set(vertexSpace);
        documentData.styeFlags.addAll(styeFlags);
        documentData.index2percentagerange.putAll(index2percentagerange);
        for (PointF p : textPts) {
            documentData.textPts.add(new PointF(p.x, p.y));
        }
        for (CharInfo c : textPos) {
            documentData.textPos.add(new CharInfo(c));
        }
        return documentData;
    }

    public enum eFlag {
        CLEAR,//表示全部不选择
        UNDERLINE,
        BOLD,
        ITALIC;

        public static eFlag[] allValues() {
            return eFlag.values();
        }
    }

    /**
     * Immutable-style cache key built by getDPF. equals and hashCode cover the same eight fields,
     * so equal keys always hash alike.
     */
    public static class DocumentDataDpf extends CacheKey2 {
        public final String text;
        public final FontNameAndPath fontInfo;
        public final float size;
        public final int textAlign;
        public final boolean isVerticalText;
        public final boolean strokeOverFill;
        public final List<eFlag> paintFlags;
        public final List<String> styleFlags;

        public DocumentDataDpf(String text, FontNameAndPath fontInfo, float size, int textAlign, boolean isVerticalText, boolean strokeOverFill,
                               List<eFlag> paintFlags, List<String> styleFlags) {
            this.text = text;
            this.fontInfo = fontInfo;
            this.size = size;
            this.textAlign = textAlign;
            this.isVerticalText = isVerticalText;
            this.strokeOverFill = strokeOverFill;

            this.paintFlags = paintFlags;

            this.styleFlags = styleFlags;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DocumentDataDpf that = (DocumentDataDpf) o;
            return Float.compare(that.size, size) == 0 &&
                    textAlign == that.textAlign &&
                    isVerticalText == that.isVerticalText &&
                    strokeOverFill == that.strokeOverFill &&
                    Objects.equals(text, that.text) &&
                    Objects.equals(fontInfo, that.fontInfo) &&
                    Objects.equals(paintFlags, that.paintFlags) &&
                    Objects.equals(styleFlags, that.styleFlags);
        }

        @Override
        public int hashCode() {
            return Objects.hash(text, fontInfo, size, textAlign, isVerticalText, strokeOverFill, paintFlags, styleFlags);
        }
    }

    /**
     * 一行内要显示出来的文字的信息,不会被换行切断
     */
    public static class TextLineInfo implements Serializable {
        /**
         * Counts UTF-16 chars, so a surrogate pair adds 2.
         */
        public int charcount;//这一行字元的个数
        public int fromIndex;//不包含换行符。
        /**
         * Set when a break is met, to the index just before the break. On the last line it is set
         * to the start index of the final code point.
         */
        public int endIndex;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TextLineInfo)) return false;

            TextLineInfo that = (TextLineInfo) o;

            if (charcount != that.charcount) return false;
            if (fromIndex != that.fromIndex) return false;
            return endIndex == that.endIndex;
        }

        @Override
        public int hashCode() {
            int result = charcount;
            result = 31 * result + fromIndex;
            result = 31 * result + endIndex;
            return result;
        }
    }
}
