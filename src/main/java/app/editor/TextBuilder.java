/*
 * Lays out a DocumentData's text with a StaticLayout and writes the per-character positions back
 * into it. layoutText does this on the calling thread. layoutTextAsync does it on a single worker
 * thread and, for italic text or fonts whose setting is not true, also draws each character into a
 * scratch bitmap, measures the pixels it covers, and grows or moves its box when the glyph
 * overflows. The results and the callback are then posted to the main thread. The one shared
 * TextPaint is reconfigured by each preparePaint call, both on the worker and in layoutText.
 */
package app.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.airbnb.lottie.sellelix.CharInfo;
import com.airbnb.lottie.model.DocumentData;
import com.elrirel.data.MySize;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import analytics.AppSetting;
import analytics.BitmapPool;

import app.util2.AppLogger;
import app.util2.ThreadPools;

import app.async.HideListener;

import app.ui.TextLayoutUtils;

import app.geometry.CodePointIterator;

import app.util2.BitmapUtils;

/**
 * 负责对DocumentData进行排版
 */

public class TextBuilder {
    /**
     * A single thread runs async layouts one after another, in submission order.
     */
    public ExecutorService executor;

    public TextBuilder() {
        executor = Executors.newSingleThreadExecutor();
    }

    public static TextBuilder instance;

    /**
     * Created on first call and reused after that.
     */
    public static TextBuilder getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new TextBuilder();
        return instance;
    }

    /**
     * Shared by every layout and fit call; preparePaint sets typeface, size and flags on it again
     * each time.
     */
    public TextPaint paint = new TextPaint();

    {
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }


    public void layoutTextAsync(DocumentData data, HideListener callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    MySize size = new MySize();
                    StaticLayout layout = buildLayout(data, size);
                    List<CharInfo> list = TextLayoutUtils.buildCharInfos(layout, data.text);
                    String key;
                    // The font name, or the font path when the name is empty. It is used both for
                    // the setting lookup and for storing the fit result below.
                    if (!TextUtils.isEmpty(data.fontInfo.Name)) {
                        key = data.fontInfo.Name;
                    } else {
                        key = data.fontInfo.getPath();
                    }
                    // Boxed so that a missing setting comes back as null; the condition below
                    // treats null like false.
                    Boolean isSystemFont = AppSetting.getInstance().getBoolSettingBoxed(key);

                    // 倾斜文字不自动清除
                    if (!data.isITALIC() && (isSystemFont != null && isSystemFont || TextUtils.isEmpty(key))) {
                        // 如果是自己的字体资源 或者 没有名字
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                // Positions are set before onHide on the main thread, so the
                                // callback sees the new layout.
                                data.setFullTextPos(list);
                                callback.onHide();
                            }
                        });
                        return;
                    }
                    CodePointIterator iterator = new CodePointIterator(data.text);
                    // One 500x500 scratch bitmap is reused for every character; fitCharacter
                    // erases it before each draw.
                    Bitmap bitmap = BitmapPool.obtainArgb8888(500, 500);
                    // 第一次是否能填入
                    boolean firstFit = true;
                    while (iterator.hasNext()) {
                        int index = iterator.position();
                        char[] chars = iterator.nextChars();
                        // The iterator position is used directly as the list index. tempChar holds
                        // the whole code point, one or two chars, and fitCharacter and the
                        // backward search later read it.
                        list.get(index).tempChar = chars;
                        boolean fit = fitCharacter(bitmap, list.get(index), firstFit, index, list, data);
                        if (!fit && firstFit) {
                            firstFit = false;
                        }
                    }
                    // 添加到缓存中
                    AppSetting.getInstance().setAutoCleanHaeFlag(key, firstFit);
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            data.setFullTextPos(list);
                            callback.onHide();
                        }
                    });
                } catch (Exception e) {
                    AppLogger.error("TextBuilder", e);
                    // The plain layout's positions, without the per-character fitting, are applied
                    // instead, so the text keeps positions that match it and the caller goes on.
                    List<CharInfo> plain = null;
                    try {
                        plain = TextLayoutUtils.buildCharInfos(buildLayout(data, new MySize()), data.text);
                    } catch (Exception again) {
                        AppLogger.error("TextBuilder", again);
                    }
                    // A final copy for the runnable. onHide still runs when the retry also throws,
                    // and the positions are then left as they were.
                    List<CharInfo> positions = plain;
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (positions != null) {
                                data.setFullTextPos(positions);
                            }
                            callback.onHide();
                        }
                    });
                }
            }
        });
    }

    /**
     * Same layout as the async path without per-character fitting, run on the calling thread.
     */
    public void layoutText(DocumentData data) {
        MySize size = new MySize();
        StaticLayout layout = buildLayout(data, size);
        List<CharInfo> list = TextLayoutUtils.buildCharInfos(layout, data.text);
        data.setFullTextPos(list);
    }

    /**
     * @param size 保存text的大小
     * @return 返回创建好的StaticLayout
     */
    public StaticLayout buildLayout(DocumentData data, MySize size) {
        TextPaint paint = preparePaint(data);
        // The measured width becomes the layout width, the spacing multiplier is 1 with no extra
        // spacing, and the measured size is also copied into size.
        MySize layoutSize = TextLayoutUtils.measureTextSize(data.text, paint, data.textAlign, null);
        StaticLayout layout = new StaticLayout(data.text,
                paint, layoutSize.width, TextLayoutUtils.toAlignment(data.textAlign)
                , 1, 0, true);
        size.set(layoutSize.width, layoutSize.height);
        return layout;
    }

    public TextPaint preparePaint(DocumentData data) {
        paint.setTypeface(data.getFont());
        // A size of zero or less is clamped to 1 and written back into data, so the document
        // itself changes.
        if (data.size <= 0) {
            data.size = 1;
        }
        paint.setTextSize(data.size);
        data.setPaintFlag(paint, true);
        return paint;
    }

    /**
     * Only one-char code points can count as blank; a surrogate pair never does.
     */
    public boolean isBlankChar(char[] chars) {
        if (chars.length == 1) {
            return Character.isWhitespace(chars[0]) || Character.isSpaceChar(chars[0]) ||
                    chars[0] == '\n' || chars[0] == '\r';
        }
        return false;
    }

    /**
     * 按字符实际绘制的大小调整它的位置，能直接放下时返回true
     */
    public boolean fitCharacter(Bitmap bitmap, CharInfo charInfo, boolean firstFit,
                                int index, List<CharInfo> charInfos, DocumentData data) {
        // Blank characters are never measured and count as fitting, so they never clear firstFit.
        if (isBlankChar(charInfo.tempChar)) {
            return true;
        }
        // On the first pass, non-italic text in a system or asset font, or an exact emoji match,
        // is accepted without drawing.
        if (firstFit && !data.isITALIC()) {
            if (data.fontInfo.isSystemFont() || data.fontInfo.isAssets()
                    || (firstFit && com.vdurmont.emoji.EmojiManager.isEmoji(charInfo.tempChar).exactMatch())) {
                // 系统字体、内置字体或表情无需调整位置
                return true;
            }
        }
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        TextPaint paint = preparePaint(data);
        paint.setColor(Color.BLACK);
        // The origin is moved to the bitmap center and used as the baseline, so both parts above
        // and below the baseline land inside the bitmap.
        canvas.translate(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        canvas.drawText(charInfo.tempChar, 0, charInfo.tempChar.length, 0, 0, paint);
        // The pixel bounds of the drawn glyph are compared against the character's layout box.
        Rect nonTransparentRect = BitmapUtils.getNonTransparentRect(bitmap);
        boolean fit = true;
        if (nonTransparentRect.height() > charInfo.rc.height() || nonTransparentRect.width() > charInfo.rc.width()) {
            fit = false;
        }
        // After firstFit turns false, a glyph that fits skips both adjustments below and still
        // returns false.
        if (firstFit && fit) {
            return true;
        }
        // ratio keeps the baseline at the same relative height in the box. With top 100, height 40
        // and baseline 130, ratio is 0.75; moved to top 200 with height 60, the baseline becomes
        // 245. The first character keeps its top and only grows its bottom.
        if (nonTransparentRect.height() > charInfo.rc.height()) {
            // 调整baseline的位置以及字符在line中的位置
            float ratio = (charInfo.baseline - charInfo.rc.top) / charInfo.rc.height();
            if (index != 0) {
                // 从前一个字符开始往前找
                int prevIndex = index - 1;
                // Inside this branch the glyph is taller than its box, so fit is false and the
                // drawn height is used.
                int newCharHeight;
                if (fit) {
                    newCharHeight = charInfo.rc.height();
                } else {
                    newCharHeight = nonTransparentRect.height();
                }
                CharInfo first = charInfos.get(0);
                CharInfo temp = null;
                int lineHeight = 0;
                // Walks back to the nearest earlier entry that has a tempChar and is not blank,
                // and takes its edge as the reference.
                while (prevIndex >= 0) {
                    temp = charInfos.get(prevIndex);
                    if (temp.tempChar == null || isBlankChar(temp.tempChar)) {
                        temp = null;
                        prevIndex--;
                        continue;
                    }
                    // 如果跟charInfo在同一行
                    if (temp.lineno == charInfo.lineno) {
                        // 就是要和它的top齐平
                        lineHeight = temp.rc.top;
                    } else if (temp.lineno == charInfo.lineno - 1) {
                        // 就是要在temp.bottom的地方
                        lineHeight = temp.rc.bottom;
                    } else {
                        lineHeight = temp.rc.bottom + (charInfo.lineno - temp.lineno - 1) * newCharHeight;
                    }
                    break;
                }
                // With no reference, it counts down from the first character's top: top 10, lineno
                // 2 and height 40 give 90.
                if (temp == null) {
                    // 前面没有可参考的字符，从第1行往下算
                    lineHeight = first.rc.top + charInfo.lineno * newCharHeight;
                }
                charInfo.rc.top = lineHeight;
                charInfo.rc.bottom = lineHeight + newCharHeight;
            } else {
                // 表示这个是第1个字符
                if (!fit) {
                    // 不够放就调整Bottom
                    charInfo.rc.bottom = charInfo.rc.top + nonTransparentRect.height();
                }
            }

            // 调整baseLine
            charInfo.baseline = charInfo.rc.top + ratio * charInfo.rc.height();
        }
        if (nonTransparentRect.width() > charInfo.rc.width()) {
            // 多留4px
            int needWidth = nonTransparentRect.width() + 4;
            // Drawn width 30 in a 25-wide box gives needWidth 34 and widthInc 9. Only the next
            // character's left edge moves, and only when it is on the same line.
            int widthInc = needWidth - charInfo.rc.width();
            charInfo.rc.right = charInfo.rc.left + needWidth;
            // Steps past the whole code point, so after a surrogate pair the entry two places on
            // is used.
            int nextIndex = index + charInfo.tempChar.length;
            if (nextIndex < charInfos.size()) {
                CharInfo next = charInfos.get(nextIndex);
                // 如果是在同一行的，就往右移一下
                if (next.lineno == charInfo.lineno) {
                    next.rc.left += widthInc;
                }
            }
        }
        // Any call that reaches here returns false, whether or not a box changed.
        return false;
    }
}
