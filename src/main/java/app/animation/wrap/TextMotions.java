/*
 * Builds a fixed, unmodifiable catalog of text motion entries when the class loads. It offers
 * lookup by id, filtering by tag and default effect settings for an id. Each entry holds an id, a
 * display name, a category and its tags, and is marked 3D from its id prefix. createConfig first
 * confirms the id is in the catalog, then adjusts defaults by prefix or by exact id.
 */
package app.animation.wrap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Catalog of text motions.
 */
public final class TextMotions {

    /**
     * Order is the twelve A entries, then the B1 to B4 entries as listed, then three glyph and
     * three whole path entries, forty in all.
     */
    public static final List<TextMotionInfo> MOTIONS;

    static {
        List<TextMotionInfo> list = new ArrayList<>();
        String[] names = {
                "\u6de1\u5165\u6de1\u51fa", "\u6ed1\u5165\u6ed1\u51fa", "\u7f29\u653e", "\u8f7b\u65cb\u8f6c",
                "\u9010\u5b57\u51fa\u73b0", "\u9010\u5b57\u4e0a\u6d6e", "\u9010\u5b57\u5f39\u8df3",
                "\u5b57\u8ddd\u805a\u62e2", "\u989c\u8272\u63a5\u529b", "\u626b\u5149", "\u547c\u5438", "\u6446\u52a8"
        };
        // Ids run A01 to A12 through the %02d format; entries 1 to 8 get in and out tags and 9 to
        // 12 get loop, and entries 5 to 8 take the second category; for example i=9 gives A09 with
        // the first category and loop.
        for (int i = 1; i <= 12; i++) {
            list.add(new TextMotionInfo(String.format(Locale.ROOT, "A%02d", i), names[i - 1],
                    i < 5 || i > 8 ? "\u57fa\u7840" : "\u9010\u5b57",
                    i <= 8 ? new String[]{"in", "out"} : new String[]{"loop"}));
        }
        addMotion(list, "B1_WAVE", "\u6ce2\u6d6a", "\u9010\u5b57", "loop");
        addMotion(list, "B1_SWAY", "\u9010\u5b57\u6447\u6446", "\u9010\u5b57", "loop");
        addMotion(list, "B1_JITTER", "\u968f\u673a\u6296\u52a8", "\u9010\u5b57", "loop");
        addMotion(list, "B1_TYPEWRITER", "\u5149\u6807\u6253\u5b57", "\u9010\u5b57", "in");
        addMotion(list, "B1_BACKSPACE", "\u5220\u9664\u56de\u9000", "\u9010\u5b57", "out");
        addMotion(list, "B1_COUNTER", "\u6570\u5b57\u8ba1\u6570", "\u5185\u5bb9", "effect");
        addMotion(list, "B1_ROLLER", "\u6eda\u8f6e\u6570\u5b57", "\u5185\u5bb9", "effect");
        addMotion(list, "B1_DECODE", "\u4e71\u7801\u89e3\u7801", "\u5185\u5bb9", "effect");
        addMotion(list, "B2_WIPE", "\u906e\u7f69\u64e6\u5165", "\u5408\u6210", "in", "out");
        addMotion(list, "B2_TITLE", "\u6807\u9898\u6761\u63ed\u793a", "\u5408\u6210", "in", "out");
        addMotion(list, "B2_RGB", "RGB \u6545\u969c", "\u5408\u6210", "effect");
        addMotion(list, "B2_TEAR", "\u4fe1\u53f7\u6495\u88c2", "\u5408\u6210", "effect");
        addMotion(list, "B2_FLICKER", "\u95ea\u70c1", "\u5408\u6210", "effect");
        addMotion(list, "B2_BLUR", "\u6a21\u7cca\u805a\u7126", "\u5408\u6210", "in", "out");
        addMotion(list, "B2_NEON", "\u9713\u8679\u95ea\u70c1", "\u5408\u6210", "effect");
        addMotion(list, "B3_POP", "\u9010\u8bcd\u5f39\u51fa", "\u5b57\u5e55", "subtitle");
        addMotion(list, "B3_COLOR", "\u5173\u952e\u8bcd\u53d8\u8272", "\u5b57\u5e55", "subtitle");
        addMotion(list, "B3_BOX", "\u8ddf\u968f\u5e95\u6846", "\u5b57\u5e55", "subtitle");
        addMotion(list, "B3_KARAOKE", "\u5361\u62c9 OK", "\u5b57\u5e55", "subtitle");
        addMotion(list, "B4_FLIP", "\u9010\u5b57\u7ffb\u8f6c", "\u7acb\u4f53", "in", "out");
        addMotion(list, "B4_CARD", "\u7ffb\u724c", "\u7acb\u4f53", "in", "out");
        addMotion(list, "B4_DEPTH", "\u7eb5\u6df1\u98de\u5165", "\u7acb\u4f53", "in", "out");
        // Path motions use the lowercase mode, glyph or whole, as their category and carry the
        // path tag.
        for (String mode : new String[]{"GLYPH", "WHOLE"}) {
            addMotion(list, "P_" + mode + "_CIRCLE", "\u5706\u73af", mode.toLowerCase(Locale.ROOT), "path");
            addMotion(list, "P_" + mode + "_ARC", "\u5f27\u7ebf", mode.toLowerCase(Locale.ROOT), "path");
            addMotion(list, "P_" + mode + "_S", "S \u66f2\u7ebf", mode.toLowerCase(Locale.ROOT), "path");
        }
        MOTIONS = Collections.unmodifiableList(list);
    }

    public static void addMotion(List<TextMotionInfo> list, String id, String name,
                                 String category, String... tags) {
        list.add(new TextMotionInfo(id, name, category, tags));
    }

    /**
     * Linear scan returning null for an unknown id; a null id also gives null, because
     * equals(null) is false.
     */
    public static TextMotionInfo lookup(String id) {
        for (TextMotionInfo motion : MOTIONS) {
            if (motion.id.equals(id)) return motion;
        }
        return null;
    }

    public static TextMotions2.MotionEffect createConfig(String id) {
        if (lookup(id) == null) {
            throw new IllegalArgumentException("Unknown text motion: " + id);
        }
        TextMotions2.MotionEffect config = new TextMotions2.MotionEffect();
        config.motion = id;
        // Path motions default to a three-second duration.
        if (id.startsWith("P_")) {
            config.duration = 3d;
            // The assignment sets flipX true for glyph path ids and false for whole path ids;
            // glyph arc and S paths also widen the spread to .8.
            if (config.flipX = id.startsWith("P_GLYPH_")) {
                if (!id.endsWith("_CIRCLE")) {
                    config.pathSpread = .8;
                }
            }
        }
        // Subtitle entries group by word, and backspace runs in reverse order.
        if (id.startsWith("B3_")) {
            config.grouping = "word";
        }
        if ("B1_BACKSPACE".equals(id)) {
            config.order = "reverse";
        }
        return config;
    }

    /**
     * Builds a new unmodifiable list on each call, empty when no entry has the tag.
     */
    public static List<TextMotionInfo> motionsWithTag(String tag) {
        List<TextMotionInfo> result = new ArrayList<>();
        for (TextMotionInfo motion : MOTIONS) {
            if (motion.tags.contains(tag)) result.add(motion);
        }
        return Collections.unmodifiableList(result);
    }

    public static final class TextMotionInfo {
        public final String id;
        public final String name;
        public final String category;
        public final List<String> tags;
        public final boolean is3D;

        public TextMotionInfo(String id, String name, String category, String... tags) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.tags = Collections.unmodifiableList(Arrays.asList(tags));
            // Only B4_ ids are 3D, which is what usesMotion checks in effects.
            this.is3D = id.startsWith("B4_");
        }
    }
}
