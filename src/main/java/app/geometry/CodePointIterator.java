package app.geometry;

/**
 * Walks a string one Unicode code point at a time, so a character outside the basic plane (an
 * emoji, a rare ideograph) comes out whole as its two UTF-16 chars.
 */
public class CodePointIterator {
    private final String text;
    private int position;

    public CodePointIterator(String text) {
        this.text = text == null ? "" : text;
    }

    public boolean hasNext() {
        return position < text.length();
    }

    /**
     * Index (in chars) of the next code point.
     */
    public int position() {
        return position;
    }

    /**
     * The chars of the next code point: one, or two for a surrogate pair.
     */
    public char[] nextChars() {
        int codePoint = text.codePointAt(position);
        position += Character.charCount(codePoint);
        return Character.toChars(codePoint);
    }
}
