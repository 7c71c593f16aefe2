package app.animation.wrap;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Text motion splits a text layer's text into graphemes and words before it animates them. */
public class TextSegmenterTest {

    private static List<String> texts(List<TextSegmenter.Segment> segments) {
        List<String> out = new ArrayList<>();
        for (TextSegmenter.Segment s : segments) out.add(s.text);
        return out;
    }

    @Test
    public void graphemesKeepCombiningMarksFlagsAndCrLfTogether() {
        String text = "e\u0301\r\n\uD83C\uDDE8\uD83C\uDDF3a";
        assertEquals(List.of("e\u0301", "\r\n", "\uD83C\uDDE8\uD83C\uDDF3", "a"),
                texts(TextSegmenter.splitGraphemes(text)));
    }

    @Test
    public void wordsJoinWordGraphemesAndKeepSpacesApart() {
        assertEquals(List.of("ab", " ", "cd", "!"), texts(TextSegmenter.splitWords("ab cd!")));
    }
}
