package app.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** SVG outlines become the shapes and motion paths the editor builds from moves, cubics and closes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SvgParserTest {

    /** Records every command as text, points rounded to 0.01. */
    private static List<String> record(SvgParser parser) throws Exception {
        List<String> out = new ArrayList<>();
        parser.parse(null, () -> new SvgParser.PathCallback() {
            @Override
            public void onMoveTo(float x, float y) {
                out.add("M " + r(x) + "," + r(y));
            }

            @Override
            public void onCubicTo(PointF cp1, PointF cp2, PointF end) {
                out.add("C " + r(cp1.x) + "," + r(cp1.y) + " " + r(cp2.x) + "," + r(cp2.y) + " " + r(end.x) + "," + r(end.y));
            }

            @Override
            public void onClosePath() {
                out.add("Z");
            }

            @Override
            public void onPathEnd(boolean closed) {
                out.add("end " + closed);
            }
        });
        return out;
    }

    private static String r(float v) {
        return String.valueOf(Math.round(v * 100) / 100f);
    }

    @Test
    public void relativeAndShorthandCommandsBecomeAbsoluteCubics() throws Exception {
        List<String> commands = record(SvgParser.fromPathData("m10 10h20v20 q-10 10-20 0z"));

        assertEquals("M 10.0,10.0", commands.get(0));
        // A line is a cubic whose handles sit on its ends.
        assertEquals("C 10.0,10.0 30.0,10.0 30.0,10.0", commands.get(1));
        assertEquals("C 30.0,10.0 30.0,30.0 30.0,30.0", commands.get(2));
        // The quadratic control (20,40) is raised to cubic controls two thirds of the way to it.
        assertEquals("C 23.33,36.67 16.67,36.67 10.0,30.0", commands.get(3));
        // Closing draws the segment back to the start before the close.
        assertEquals("C 10.0,30.0 10.0,10.0 10.0,10.0", commands.get(4));
        assertEquals("Z", commands.get(5));
        assertEquals("end true", commands.get(6));
    }

    @Test
    public void arcEndsExactlyAtItsEndPointAndBulgesToTheSweepSide() throws Exception {
        // Half circle of radius 10 from (0,0) to (20,0) with the positive sweep: it passes y = -10.
        List<String> commands = record(SvgParser.fromPathData("M0 0 A10 10 0 0 1 20 0"));

        assertEquals(4, commands.size());
        assertEquals("C 0.0,-5.52 4.48,-10.0 10.0,-10.0", commands.get(1));
        assertTrue(commands.get(2).endsWith(" 20.0,0.0"));
        assertEquals("end false", commands.get(3));
    }

    @Test
    public void documentShapesFollowTheirGroupTransformAndTheViewBoxIsKept() throws Exception {
        SvgParser parser = SvgParser.fromString("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 100 50\">"
                + "<g transform=\"translate(5,5) scale(2)\"><rect x=\"1\" y=\"2\" width=\"3\" height=\"4\"/></g>"
                + "<polyline points=\"0,0 10,0\"/></svg>");

        List<String> commands = record(parser);

        assertEquals(new RectF(0, 0, 100, 50), parser.getViewBox());
        assertEquals("M 7.0,9.0", commands.get(0));
        assertEquals("C 7.0,9.0 13.0,9.0 13.0,9.0", commands.get(1));
        assertEquals("Z", commands.get(5));
        assertEquals("end true", commands.get(6));
        // The polyline outside the group is untransformed and stays open.
        assertEquals("M 0.0,0.0", commands.get(7));
        assertEquals("end false", commands.get(9));
    }
}
