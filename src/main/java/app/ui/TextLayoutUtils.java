/*
 * Measures text with Android layouts: a box per character from a Layout, text height and baseline
 * offsets from font metrics, and the wrapped size of a StaticLayout. It also turns a cent count
 * into a two-decimal string and reads the integer at the end of a string. measureTextSize depends
 * on toAlignment and measureLayoutWidth, while the other methods stand alone.
 */
package app.ui;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import app.geometry.CodePointIterator;

import com.airbnb.lottie.sellelix.CharInfo;
import com.elrirel.data.MySize;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TextLayoutUtils
{

	/**
	 * content must be the text laid out by stl, because layout offsets index into it. Each code
	 * point gets one CharInfo with the line's top and bottom and a horizontal span from
	 * getPrimaryHorizontal; a null layout or empty content gives an empty list.
	 */
	public static List<CharInfo> buildCharInfos(Layout stl,String content)
	{
		List<CharInfo> charInfos=new ArrayList<>();
		if(stl==null||TextUtils.isEmpty(content)) {
			return charInfos;
		}
		Rect rc=new Rect();
		int lineCount=stl.getLineCount();
		Paint paint=stl.getPaint();
		for(int line=0;line<lineCount;line++)
		{
			int baseline=stl.getLineBounds(line,rc);
			int st=stl.getLineStart(line);
			int end=stl.getLineEnd(line);
			String thisLine=content.substring(st,end);
			CodePointIterator codePoint=new CodePointIterator(thisLine);
			while(codePoint.hasNext())
			{
				int pos1=codePoint.position();
				char tempChar[]=codePoint.nextChars();
				int pos2=codePoint.position();
				float startX=stl.getPrimaryHorizontal(pos1+st);
				float endX;
				if(pos2+st<end)
				{
					endX=stl.getPrimaryHorizontal(pos2+st);
				}else
				{
					// The last code point of a line has no next offset on that line, so its box
					// runs to the line's right bound.
					endX=rc.right;
				}
				Rect rcChar=new Rect();
				rcChar.left=(int)startX;
				rcChar.top=rc.top;
				rcChar.bottom=rc.bottom;
				rcChar.right=(int)endX;
				CharInfo charInfo=new CharInfo();
				charInfo.asent=paint.ascent();
				charInfo.tempChar=tempChar;
				charInfo.lineno=line;
				charInfo.desent=paint.descent();
				charInfo.rc=rcChar;
				charInfo.baseline=baseline;
				// A surrogate pair adds the same CharInfo twice, which keeps list indexes equal to
				// char indexes in content.
				for(int i=0;i<tempChar.length;i++)
				{
					charInfos.add(charInfo);
				}
			}
		}
		return charInfos;
	}

	/**
	 * 测量text的高度
	 */
	public static int measureTextHeight(Paint paint)
	{
		Paint.FontMetrics fm=paint.getFontMetrics();
		float textHeight =fm.descent - fm.ascent;
		// The float height is truncated, so ascent -37.1 and descent 9.8 give 46.
		int height = (int) textHeight;
		return height;
	}


	public static int getBaselineOffset(int height, Paint textPaint) {
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float offsetY = 0;
		// Example: text size 40, top -42 and bottom 11 give 20 + 21 - 5.5 = 35.5, so height 100
		// returns 135 after truncation.
		offsetY = textPaint.getTextSize() / 2.0f - fm.top / 2.0f - fm.bottom / 2.0f;
		return (int) (height + offsetY);
	}

	public static String formatCents(long cents)
	{
		// BigDecimal keeps every digit, so large amounts keep their cents.
		BigDecimal fl=BigDecimal.valueOf(cents,2);
		// 12345 gives 123.45 and -5 gives -0.05; the decimal separator follows the default locale.
		return String.format("%.2f", fl);
	}

	public static MySize measureTextSize(String content, TextPaint textPaint, int align, Integer wrapLen) {
		MySize mySize=new MySize();
		// A null or non-positive wrap length means lines break only at explicit line breaks.
		int useLen = Integer.MAX_VALUE;
		if (wrapLen != null && wrapLen > 0) useLen = wrapLen;
		Layout.Alignment la = toAlignment(align);
		StaticLayout tempLayout = new StaticLayout(content, textPaint, useLen, la, 1.f, 0.f, true);
		int width = TextLayoutUtils.measureLayoutWidth(tempLayout);
		int height = tempLayout.getHeight();
		mySize.width=width;
		mySize.height=height;
		return mySize;
	}

	public static Layout.Alignment toAlignment(int align)
	{
		Layout.Alignment la = null;
		// Only 3 and 1 are mapped explicitly; every other value, including 0, falls through to
		// ALIGN_OPPOSITE.
		if(align==3){
			la= Layout.Alignment.ALIGN_NORMAL;
		}
		else if(align==1)
		{
			la= Layout.Alignment.ALIGN_CENTER;
		}else
		{
			la= Layout.Alignment.ALIGN_OPPOSITE;
		}
		return la;
	}
	public static int measureLayoutWidth(Layout layout)
	{
        float width = 0;
        int lineCount = layout.getLineCount();
        for (int i = 0; i < lineCount; i++) {
            if (layout.getLineWidth(i) > width) {
                width = layout.getLineWidth(i);
            }
        }
        // Rounds any fraction up, so 10.2 becomes 11 while 10.0 stays 10.
        if (width > (int) width) width += 1;
        return (int) width;
    }

	/**
	 * Scans from the end, skipping whitespace and stopping at the first other non-digit, so "item
	 * 42" and "4 2" both give 42. No trailing digits, or a value beyond int range, gives null; str
	 * must not be null.
	 */
	public static Integer parseTrailingInt(String str) {
		StringBuilder number = new StringBuilder(str.length());
		for(int i = str.length() - 1; i >= 0; --i) {
			char c = str.charAt(i);
			if (Character.isSpaceChar(c) || Character.isWhitespace(c)) continue;
			if (Character.isDigit(c)) number.insert(0, c);
			else break;
		}
		if(number.length() > 0) {
			try { return Integer.parseInt(number.toString()); } catch (NumberFormatException ignore) {}
		}
		return null;
	}
}
