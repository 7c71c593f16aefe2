package layout.aftereffects.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.animation.wrap.TextMotions2;
import app.animation.wrap.TextSegmenter;
import layout.ae.ai.motion.MotionRejected;
import org.junit.Test;

/** A typed subtitle command retimes, splits or merges the cues of a text layer's subtitle motion. */
public class AiSubtitleTimingIntentTest {

    private static TextMotions2.MotionEffect subtitle(String text, double duration) {
        TextMotions2.MotionEffect effect = new TextMotions2.MotionEffect();
        effect.grouping = "word";
        effect.cues = TextSegmenter.splitEvenly(text, duration, "word");
        return effect;
    }

    @Test
    public void settingACueRangeMovesItsNeighbours() {
        TextMotions2.MotionEffect effect = subtitle("ab cd ef", 3);
        AiSubtitleTimingIntent.Companion.parse("第2条字幕时间改为0.5秒到2.5秒").applyTo(effect, "ab cd ef", 3);
        assertEquals(0.5, effect.cues.get(0).endTime, 1e-9);
        assertEquals(0.5, effect.cues.get(1).startTime, 1e-9);
        assertEquals(2.5, effect.cues.get(2).startTime, 1e-9);
    }

    @Test
    public void mergeByTextJoinsTheCueWithTheNext() {
        TextMotions2.MotionEffect effect = subtitle("ab cd ef", 3);
        AiSubtitleTimingIntent.Companion.parse("合并字幕「cd」和下一条").applyTo(effect, "ab cd ef", 3);
        assertEquals(2, effect.cues.size());
        assertEquals("cd ef", effect.cues.get(1).text);
    }

    @Test
    public void lastCueCannotMergeAndOtherTextIsNoCommand() {
        TextMotions2.MotionEffect effect = subtitle("ab cd", 2);
        try {
            AiSubtitleTimingIntent.Companion.parse("合并第2条字幕和下一条").applyTo(effect, "ab cd", 2);
            fail();
        } catch (MotionRejected rejected) {
            assertEquals("subtitle_cue_cannot_merge", rejected.getCode());
        }
        assertNull(AiSubtitleTimingIntent.Companion.parse("把不透明度改为50%"));
    }
}
