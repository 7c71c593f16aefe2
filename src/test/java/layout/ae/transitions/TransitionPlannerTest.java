package layout.ae.transitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import layout.ae.transitions.TransitionPlanner.Image2;
import layout.ae.transitions.TransitionPlanner.PlanResult;
import layout.ae.transitions.TransitionPlanner.Snapshot;
import layout.ae.transitions.TransitionPlanner.TimeRange;

import org.junit.Test;

/**
 * The rules of a transition between two image layers: the next image (with all it chains into)
 * moves back to overlap the first by the transition's length in whole frames, and the plans the
 * timeline can't hold are refused with the timeline left as it was.
 */
public class TransitionPlannerTest {
    private static final double FRAME = 0.04;

    private static Image2 image(long id, double start, double end) {
        return new Image2(id, new TimeRange(start, end, start), null, true);
    }

    /** Three images in a row, 2 s each: 1 at 0..2, 2 at 2..4, 3 at 4..6. */
    private static Snapshot row() {
        return new Snapshot(Arrays.asList(image(1, 0, 2), image(2, 2, 4), image(3, 4, 6)), FRAME);
    }

    @Test
    public void planOverlapsTheNextImageByWholeFrames() {
        Snapshot before = row();
        PlanResult second = TransitionPlanner.planTransition(before, 2, 3, 1, 0.48, null);
        PlanResult plan = TransitionPlanner.planTransition(second.after, 1, 2, 0, 0.33, null);
        Snapshot after = plan.after;
        // 0.33 s is 8.25 frames of 40 ms: the link lasts 8 frames.
        assertEquals(0.32, after.getImage(1).transition.duration, 1e-9);
        assertEquals(2, after.getImage(1).transition.targetId);
        assertEquals(1, after.getImage(1).transition.schema);
        // Image 2 starts 0.32 s before image 1 ends, and image 3, which it leads into, moves along.
        assertEquals(1.68, after.getImage(2).times.start, 1e-9);
        assertEquals(3.2, after.getImage(3).times.start, 1e-9);
        assertSame(before.getImage(1).times, after.getImage(1).times);
        assertTrue(TransitionPlanner.isValidChain(after, 1));
        // The first plan's timeline is left as it was.
        assertNull(second.after.getImage(1).transition);

        // Removing the link keeps the times.
        Snapshot removed = TransitionPlanner.removeTransition(after, 1).after;
        assertNull(removed.getImage(1).transition);
        assertEquals(1.68, removed.getImage(2).times.start, 1e-9);
    }

    @Test
    public void plansTheTimelineCannotHoldAreRefused() {
        Snapshot row = row();
        refused("Transition images must be structurally adjacent",
                () -> TransitionPlanner.planTransition(row, 1, 3, 0, 0.5, null));
        refused("An image cannot transition to itself",
                () -> TransitionPlanner.planTransition(row, 2, 2, 0, 0.5, null));
        refused("Transition duration must be at least one frame",
                () -> TransitionPlanner.planTransition(row, 1, 2, 0, 0.03, null));
        refused("Unsupported transition effect",
                () -> TransitionPlanner.planTransition(row, 1, 2, 5, 0.5, null));
        refused("Catalog configuration is required",
                () -> TransitionPlanner.planTransition(row, 1, 2, 9, 0.5, " "));
        // Image 2 lasts 2 s: 1.5 s in and 1 s out don't fit in it.
        Snapshot in = TransitionPlanner.planTransition(row, 1, 2, 0, 1.5, null).after;
        refused("Incoming and outgoing transition durations exceed the image duration",
                () -> TransitionPlanner.planTransition(in, 2, 3, 0, 1.0, null));
        // An image not shown (unsupported or suspended) takes no transition.
        Snapshot suspended = new Snapshot(Arrays.asList(image(1, 0, 2),
                new Image2(2, new TimeRange(2, 4, 2), null, false)), FRAME);
        refused("Transition image is unsupported or suspended",
                () -> TransitionPlanner.planTransition(suspended, 1, 2, 0, 0.5, null));
    }

    private static void refused(String message, Runnable plan) {
        try {
            plan.run();
            fail("planned: " + message);
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }
}
