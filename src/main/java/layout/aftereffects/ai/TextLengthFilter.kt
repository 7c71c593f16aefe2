package layout.aftereffects.ai

import android.text.InputFilter
import android.text.Spanned

// Caps the edited text at 500 code points and reports when input had to be cut.
class TextLengthFilter(
    private val onTruncated: () -> Unit
) : InputFilter {
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        // A pure deletion can never exceed the limit.
        if (start == end) return null
        // The text kept outside the replaced range counts against 500; if that alone already
        // exceeds the limit, nothing is accepted.
        val remaining = (500 - (
            Character.codePointCount(dest, 0, dstart) +
                Character.codePointCount(dest, dend, dest.length)
            )).coerceAtLeast(0)
        var copied = 0
        var cursor = start
        while (cursor < end && copied < remaining) {
            // A surrogate pair counts as a single code point.
            cursor += if (Character.isHighSurrogate(source[cursor]) &&
                cursor + 1 < end &&
                Character.isLowSurrogate(source[cursor + 1])
            ) 2 else 1
            copied++
        }
        // Returning null keeps the whole source unchanged. Example: 498 kept plus a 5-code-point
        // insert yields only the first 2.
        if (cursor == end) return null
        onTruncated()
        return source.subSequence(start, cursor)
    }
}
