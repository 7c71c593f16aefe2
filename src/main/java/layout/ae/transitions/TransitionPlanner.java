/*
 * Plans transitions between neighbouring images of a timeline as pure functions over immutable
 * Snapshot values, returning the input and the new snapshot together in a PlanResult.
 * planTransition first clears the source image's transition and checks the chains around both
 * images. It then shifts the target and every image reachable from it through outgoing
 * transitions, so the target starts one transition duration before the source ends, and attaches
 * the new transition. validateChain gathers every image linked to an entry through transitions in
 * either direction and checks durations, frame alignment, adjacency, timing and cycles. Every
 * failure surfaces as an IllegalArgumentException from requireTrue or requireFinite.
 */
package layout.ae.transitions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Plans image timeline transitions on immutable snapshots. */
public final class TransitionPlanner {

    /**
     * Values must be finite, but start is not ordered against end here; validateChain enforces the
     * one-frame minimum length.
     */
    public static final class TimeRange {
        public final double start;
        public final double end;
        public final double base;

        public TimeRange(double start, double end, double base) {
            requireFinite(start, "Start");
            requireFinite(end, "End");
            requireFinite(base, "Base");
            this.start = start;
            this.end = end;
            this.base = base;
        }

        @Override public boolean equals(Object object) {
            if (!(object instanceof TimeRange)) return false;
            TimeRange other = (TimeRange) object;
            // Double.compare keeps equals consistent with hashCode over boxed doubles, treating
            // 0.0 and -0.0 as different.
            return Double.compare(start, other.start) == 0
                    && Double.compare(end, other.end) == 0
                    && Double.compare(base, other.base) == 0;
        }

        @Override public int hashCode() {
            return Objects.hash(start, end, base);
        }
    }

    /** schema = 1 uses the built-in effect. schema = 2 uses a catalog configuration. */
    public static final class Transition {
        public final int schema;
        /**
         * Id of the neighbouring image this transition leads into.
         */
        public final long targetId;
        /**
         * Built-in effect index, accepted only in 0..4 when schema is 1.
         */
        public final int effect;
        public final double duration;
        /**
         * Catalog configuration, required non-blank for schema 2; planTransition leaves it null
         * for schema 1.
         */
        public final String catalog;

        public Transition(int schema, long targetId, int effect, double duration, String catalog) {
            requireFinite(duration, "Duration");
            this.schema = schema;
            this.targetId = targetId;
            this.effect = effect;
            this.duration = duration;
            this.catalog = catalog;
        }

        @Override public boolean equals(Object object) {
            if (!(object instanceof Transition)) return false;
            Transition other = (Transition) object;
            return schema == other.schema && targetId == other.targetId
                    && effect == other.effect
                    && Double.compare(duration, other.duration) == 0
                    && Objects.equals(catalog, other.catalog);
        }

        @Override public int hashCode() {
            return Objects.hash(schema, targetId, effect, duration, catalog);
        }
    }

    public static final class Image2 {
        public final long id;
        public final TimeRange times;
        public final Transition transition;
        /**
         * An image marked false fails validateChain whenever it falls inside a checked chain.
         */
        public final boolean supported;

        public Image2(long id, TimeRange times, Transition transition, boolean supported) {
            requireTrue(times != null, "Image times are required");
            this.id = id;
            this.times = times;
            this.transition = transition;
            this.supported = supported;
        }

        @Override public boolean equals(Object object) {
            if (!(object instanceof Image2)) return false;
            Image2 other = (Image2) object;
            return id == other.id && supported == other.supported
                    && times.equals(other.times)
                    && Objects.equals(transition, other.transition);
        }

        @Override public int hashCode() {
            return Objects.hash(id, times, transition, supported);
        }
    }

    public static final class Snapshot {
        public final List<Image2> images;
        public final double frameDuration;
        public final Map<Long, Image2> imagesById;
        /**
         * Position of each image in images, which areAdjacent uses to decide structural adjacency.
         */
        public final Map<Long, Integer> indexById;

        public Snapshot(List<Image2> images, double frameDuration) {
            requireTrue(images != null, "Images are required");
            requireFinite(frameDuration, "Frame duration");
            requireTrue(frameDuration > 0d, "Frame duration must be positive");
            // Copying detaches the snapshot from later changes to the caller's list; duplicate ids
            // and null entries are rejected while the lookup maps are filled.
            List<Image2> copy = new ArrayList<>(images);
            imagesById = new HashMap<>();
            indexById = new HashMap<>();
            for (int index = 0; index < copy.size(); index++) {
                Image2 image = copy.get(index);
                requireTrue(image != null, "Image is required");
                requireTrue(!imagesById.containsKey(image.id), "Image IDs must be unique");
                imagesById.put(image.id, image);
                indexById.put(image.id, index);
            }
            this.images = Collections.unmodifiableList(copy);
            this.frameDuration = frameDuration;
        }

        public Image2 getImage(long imageId) {
            return imagesById.get(imageId);
        }

        /**
         * Only images and frameDuration are compared, because both maps are derived from images.
         */
        @Override public boolean equals(Object object) {
            if (!(object instanceof Snapshot)) return false;
            Snapshot other = (Snapshot) object;
            return images.equals(other.images)
                    && Double.compare(frameDuration, other.frameDuration) == 0;
        }

        @Override public int hashCode() {
            return Objects.hash(images, frameDuration);
        }
    }

    public static final class PlanResult {
        public final Snapshot before;
        public final Snapshot after;

        public PlanResult(Snapshot before, Snapshot after) {
            requireTrue(before != null && after != null, "Plan snapshots are required");
            this.before = before;
            this.after = after;
        }
    }

    public static PlanResult planTransition(
            Snapshot snapshot, long fromId, long targetId,
            int effect, double requestedDuration, String catalog) {
        requireTrue(snapshot != null, "Snapshot is required");
        Image2 from = requireImage(snapshot, fromId);
        requireImage(snapshot, targetId);
        requireTrue(fromId != targetId, "An image cannot transition to itself");
        requireTrue(areAdjacent(snapshot, fromId, targetId),
                "Transition images must be structurally adjacent");
        // Without a catalog the effect must be a built-in index from 0 to 4; with a catalog the
        // effect value is not range-checked.
        requireTrue(catalog != null || (effect >= 0 && effect <= 4),
                "Unsupported transition effect");
        requireTrue(catalog == null || !catalog.trim().isEmpty(),
                "Catalog configuration is required");
        requireFinite(requestedDuration, "Duration");
        requireTrue(requestedDuration >= snapshot.frameDuration,
                "Transition duration must be at least one frame");

        // Rounds to the nearest whole number of frames; for frameDuration 0.25, a requested 0.6
        // gives floor(2.4 + 0.5) = 2 frames, so 0.5, and 0.7 gives 3 frames, so 0.75. The
        // one-frame minimum above keeps the result at least one frame.
        double duration = Math.floor(
                requestedDuration / snapshot.frameDuration + 0.5d)
                * snapshot.frameDuration;
        requireFinite(duration, "Aligned duration");
        // Dropping the source's current transition first lets a replacement plan succeed, and
        // keeps the old link out of the validation and incoming checks.
        Snapshot base = withTransition(snapshot, fromId, null);
        validateChain(base, fromId);
        validateChain(base, targetId);
        requireTrue(findIncoming(base, targetId).isEmpty(),
                "Target already has an incoming transition");
        // Follows outgoing links from the target to collect the images that move together; meeting
        // an image twice, or reaching the source, would close a loop through the new link.
        Set<Long> moving = new LinkedHashSet<>();
        Image2 cursor = requireImage(base, targetId);
        while (cursor != null) {
            requireTrue(moving.add(cursor.id), "Transition cycle is not allowed");
            requireTrue(cursor.id != fromId, "Transition cycle is not allowed");
            cursor = cursor.transition == null
                    ? null : requireImage(base, cursor.transition.targetId);
        }
        // For example, a source ending at 10.0, a duration of 0.5 and a target starting at 10.0
        // give a shift of -0.5, so the target chain starts at 9.5 and overlaps the source's last
        // half second.
        double shift = from.times.end - duration
                - requireImage(base, targetId).times.start;
        requireFinite(shift, "Time shift");
        List<Image2> images = new ArrayList<>();
        for (Image2 image : base.images) {
            TimeRange times = image.times;
            if (moving.contains(image.id)) {
                times = new TimeRange(
                        times.start + shift, times.end + shift, times.base + shift);
            }
            // The source alone gets the new transition, with schema 1 when no catalog is given and
            // 2 otherwise.
            Transition value = image.id == fromId
                    ? new Transition(catalog == null ? 1 : 2,
                    targetId, effect, duration, catalog) : image.transition;
            // The reference comparison reuses untouched Image2 instances, creating new ones only
            // for moved images or the source.
            if (times != image.times || value != image.transition) {
                image = new Image2(image.id, times, value, image.supported);
            }
            images.add(image);
        }
        Snapshot after = new Snapshot(images, snapshot.frameDuration);
        // Checking from the source also covers the target and moved images, since validateChain
        // follows links both ways.
        validateChain(after, fromId);
        return new PlanResult(snapshot, after);
    }

    /**
     * Clears the image's outgoing transition without validating or retiming; images moved by an
     * earlier plan keep their shifted times.
     */
    public static PlanResult removeTransition(Snapshot snapshot, long imageId) {
        requireTrue(snapshot != null, "Snapshot is required");
        requireImage(snapshot, imageId);
        return new PlanResult(snapshot, withTransition(snapshot, imageId, null));
    }

    /**
     * A linear scan in snapshot order; a valid chain yields at most one entry, but unvalidated
     * snapshots may give more.
     */
    public static List<Image2> findIncoming(Snapshot snapshot, long targetId) {
        List<Image2> result = new ArrayList<>();
        for (Image2 image : snapshot.images)
            if (image.transition != null && image.transition.targetId == targetId)
                result.add(image);
        return result;
    }

    /**
     * Adjacency means the positions differ by exactly one in either order, such as indices 2 and
     * 3; an unknown id gives false.
     */
    public static boolean areAdjacent(Snapshot snapshot, long firstId, long secondId) {
        Integer first = snapshot.indexById.get(firstId);
        Integer second = snapshot.indexById.get(secondId);
        return first != null && second != null && Math.abs(first - second) == 1;
    }

    /**
     * Returns false for a null snapshot, an unknown id or an image without an outgoing transition,
     * and turns any validateChain failure into false.
     */
    public static boolean isValidChain(Snapshot snapshot, long entryId) {
        if (snapshot == null || snapshot.getImage(entryId) == null
                || snapshot.getImage(entryId).transition == null) return false;
        try {
            validateChain(snapshot, entryId);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Replaces one image's transition at its index and keeps the rest; passing null clears it, and
     * an unknown id throws.
     */
    public static Snapshot withTransition(
            Snapshot snapshot, long fromId, Transition transition) {
        List<Image2> images = new ArrayList<>(snapshot.images);
        Image2 from = requireImage(snapshot, fromId);
        images.set(snapshot.indexById.get(fromId), new Image2(
                from.id, from.times, transition, from.supported));
        return new Snapshot(images, snapshot.frameDuration);
    }

    public static Image2 requireImage(Snapshot snapshot, long imageId) {
        Image2 image = snapshot.getImage(imageId);
        requireTrue(image != null, "Transition image is missing");
        return image;
    }

    public static void validateChain(Snapshot snapshot, long entryId) {
        Set<Long> affected = new LinkedHashSet<>();
        List<Long> pending = new ArrayList<>();
        pending.add(entryId);
        // pending grows while it is scanned, making this a breadth-first walk over outgoing and
        // incoming links; affected skips images already seen, so the walk ends on shared or
        // looping links.
        for (int index = 0; index < pending.size(); index++) {
            long imageId = pending.get(index);
            if (!affected.add(imageId)) continue;
            Image2 image = requireImage(snapshot, imageId);
            if (image.transition != null) pending.add(image.transition.targetId);
            for (Image2 incoming : findIncoming(snapshot, imageId))
                pending.add(incoming.id);
        }
        // Tolerance is one ten-thousandth of a frame, absorbing floating-point drift from the
        // shifts and rounding done in planTransition.
        double tolerance = snapshot.frameDuration * 0.0001d;
        for (long imageId : affected) {
            Image2 image = requireImage(snapshot, imageId);
            requireTrue(image.supported, "Transition image is unsupported or suspended");
            double sourceDuration = image.times.end - image.times.start;
            requireFinite(sourceDuration, "Image duration");
            requireTrue(sourceDuration + tolerance >= snapshot.frameDuration,
                    "Image must last at least one frame");
            List<Image2> incoming = findIncoming(snapshot, imageId);
            requireTrue(incoming.size() <= 1,
                    "An image may have only one incoming transition");
            double incomingDuration = incoming.isEmpty()
                    ? 0d : incoming.get(0).transition.duration;
            double outgoingDuration = image.transition == null
                    ? 0d : image.transition.duration;
            // For example, an image 1.0 long with a 0.5 incoming and a 0.6 outgoing transition
            // totals 1.1 and is rejected.
            requireTrue(incomingDuration + outgoingDuration <= sourceDuration + tolerance,
                    "Incoming and outgoing transition durations exceed the image duration");
            if (image.transition == null) continue;
            Transition value = image.transition;
            requireTrue(value.schema == 1 || value.schema == 2,
                    "Unsupported transition schema");
            boolean validEffect = value.schema == 2
                    ? value.catalog != null && !value.catalog.trim().isEmpty()
                    : value.effect >= 0 && value.effect <= 4;
            requireTrue(validEffect, "Unsupported transition effect");
            requireTrue(value.duration + tolerance >= snapshot.frameDuration,
                    "Transition duration must be at least one frame");
            // For example, with frameDuration 0.25 a duration of 0.6 rounds to 2 frames, so 0.5,
            // which is 0.1 away and rejected.
            requireTrue(Math.abs(Math.rint(value.duration / snapshot.frameDuration)
                    * snapshot.frameDuration - value.duration) <= tolerance,
                    "Transition duration must be frame aligned");
            requireTrue(value.targetId != imageId && areAdjacent(snapshot, imageId, value.targetId),
                    "Transition images must be structurally adjacent");
            Image2 target = requireImage(snapshot, value.targetId);
            // The target must start exactly one transition duration before this image ends,
            // matching the shift applied by planTransition.
            requireTrue(Math.abs(image.times.end - value.duration
                    - target.times.start) <= tolerance,
                    "Transition timing is invalid; repair the chain first");
        }
        // Follows outgoing links from each affected image; reaching any image twice means the
        // links form a cycle.
        for (long imageId : affected) {
            Set<Long> visited = new HashSet<>();
            Image2 cursor = requireImage(snapshot, imageId);
            while (cursor != null) {
                requireTrue(visited.add(cursor.id), "Transition cycle is not allowed");
                cursor = cursor.transition == null
                        ? null : requireImage(snapshot, cursor.transition.targetId);
            }
        }
    }

    public static void requireTrue(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    /**
     * Rejects NaN and both infinities, naming the value in the message.
     */
    public static void requireFinite(double value, String name) {
        requireTrue(!Double.isNaN(value) && !Double.isInfinite(value),
                name + " must be finite");
    }
}
