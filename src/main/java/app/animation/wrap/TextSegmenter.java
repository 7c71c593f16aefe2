/*
 * Cuts text into graphemes and words and turns them into timed spans for motion effects.
 * splitGraphemes is the base; splitWords merges its runs of word graphemes, and splitEvenly gives
 * each non-blank segment an equal time slot. buildSpans chooses between an effect's own cues, cues
 * rebuilt by assignWordTimings and an even split, while setTiming, mergeCues and splitSpan edit
 * cues one step at a time. All indices are UTF-16 code-unit offsets into the source, so spans
 * slice with substring.
 */
package app.animation.wrap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TextSegmenter {

    /** A source span. Indices are code-unit indices for Java String slicing. */
    public static final class Segment {
        public final String text; public final int start, end; public final boolean blank;
        /**
         * Slices eagerly, so start and end outside the text throw IndexOutOfBoundsException; blank
         * means all code points are whitespace or space characters.
         */
        public Segment(String text, int start, int end) {
            this.text = text.substring(start, end); this.start = start; this.end = end;
            this.blank = this.text.codePoints().allMatch(cp -> Character.isWhitespace(cp) || Character.isSpaceChar(cp));
        }
    }

    /** The grapheme that contains the given code-unit index, or null. */
    public static Segment graphemeAt(String text, int index) {
        // Re-splits the whole text on every call; an index below 0 or at or past the end matches
        // nothing and gives null.
        for (Segment segment : splitGraphemes(text)) {
            if (index >= segment.start && index < segment.end) return segment;
        }
        return null;
    }

    public static List<Segment> splitGraphemes(String text) {
        List<Segment> result = new ArrayList<>();
        if (text == null) return result;
        int i = 0;
        while (i < text.length()) {
            int start = i;
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            int pendingLength = 0;
            boolean checkNext;
            // A CR directly followed by LF stays one grapheme.
            if (cp == '\r' && i < text.length() && text.charAt(i) == '\n') {
                i++;
                checkNext = true;
            } else if (isRegionalIndicator(cp) && i < text.length()
                    && isRegionalIndicator(text.codePointAt(i))) {
                // Regional-indicator join: two adjacent RI code points form
                // one flag. A third one starts the next grapheme.
                pendingLength = Character.charCount(text.codePointAt(i));
                checkNext = false;
            } else {
                checkNext = true;
            }

            // checkNext false means pendingLength code units already belong to this grapheme; they
            // are consumed, then checking resumes. Example: e followed by U+0301, a non-spacing
            // mark, yields one segment [0,2).
            while (true) {
                if (!checkNext) {
                    i += pendingLength;
                    checkNext = true;
                    continue;
                }

                if (i < text.length()) {
                    int next = text.codePointAt(i);
                    // codePointBefore(i) is the last code point already absorbed, so Hangul joins
                    // chain one pair at a time.
                    if (isHangulJoin(text.codePointBefore(i), next) || isExtendingCodePoint(next)) {
                        pendingLength = Character.charCount(next);
                        checkNext = false;
                        continue;
                    }

                    // A zero-width joiner keeps the following code point in the same grapheme.
                    if (next == 0x200d && i + 1 < text.length()) {
                        // The joiner is one code unit and the next code point may be two. A joiner
                        // at the very end is not absorbed and becomes its own grapheme, as it is
                        // not a mark.
                        i += 1 + Character.charCount(text.codePointAt(i + 1));
                        continue;
                    }
                }

                result.add(new Segment(text, start, i));
                break;
            }
        }
        return result;
    }

    public static boolean isRegionalIndicator(int cp) {
        return cp >= 0x1F1E6 && cp <= 0x1F1FF;
    }

    /**
     * Marks of the three combining types plus four fixed code point ranges; the caller attaches
     * such a code point to the grapheme before it.
     */
    public static boolean isExtendingCodePoint(int next) {
        int type = Character.getType(next);
        return type == Character.ENCLOSING_MARK || type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK
                || (next >= 0xFE00 && next <= 0xFE0F)
                || (next >= 0xE0100 && next <= 0xE01EF)
                || (next >= 0x1F3FB && next <= 0x1F3FF)
                || (next >= 0xE0020 && next <= 0xE007F);
    }

    /**
     * Returns 1 to 5 for L, V, T, LV and LVT, else 0. Syllables repeat every 28 code points, so an
     * offset divisible by 28 is LV: 0xAC00 gives 4, 0xAC01 gives 5.
     */
    public static int hangulSyllableType(int cp) {
        if ((cp >= 0x1100 && cp <= 0x115F) || (cp >= 0xA960 && cp <= 0xA97C)) return 1; // L
        if ((cp >= 0x1160 && cp <= 0x11A7) || (cp >= 0xD7B0 && cp <= 0xD7C6)) return 2; // V
        if ((cp >= 0x11A8 && cp <= 0x11FF) || (cp >= 0xD7CB && cp <= 0xD7FB)) return 3; // T
        if (cp >= 0xAC00 && cp <= 0xD7A3) return (cp - 0xAC00) % 28 == 0 ? 4 : 5;       // LV/LVT
        return 0;
    }

    // UAX #29 rules 6-8 for Hangul jamo and syllables.
    public static boolean isHangulJoin(int before, int after) {
        // Joins L before L, V, LV or LVT; V or LV before V or T; T or LVT before T. Type 0 never
        // joins.
        int left = hangulSyllableType(before), right = hangulSyllableType(after);
        return (left == 1 && (right == 1 || right == 2 || right == 4 || right == 5))
                || ((left == 2 || left == 4) && (right == 2 || right == 3))
                || ((left == 3 || left == 5) && right == 3);
    }

    /** Whether a grapheme belongs to a word: a letter, digit or apostrophe below the CJK blocks. */
    public static boolean isWordSegment(Segment s) {
        // Only the first code point is inspected, so a letter with combining marks still counts;
        // segments from splitGraphemes are never empty.
        int cp = s.text.codePointAt(0);
        return cp < 0x2E80 && (Character.isLetterOrDigit(cp) || cp == '\'' || cp == '\u2019');
    }

    public static List<Segment> splitWords(String text) {
        List<Segment> graphemes = splitGraphemes(text), result = new ArrayList<>();
        // Consecutive word graphemes merge into one segment; every other grapheme stays alone.
        // Example: "don't go" gives "don't", " " and "go".
        for (int i = 0; i < graphemes.size(); i++) {
            Segment first = graphemes.get(i);
            int end = first.end;
            if (isWordSegment(first)) while (i + 1 < graphemes.size()
                    && isWordSegment(graphemes.get(i + 1))) end = graphemes.get(++i).end;
            result.add(new Segment(text, first.start, end));
        }
        return result;
    }

    public static List<TextMotions2.TimedSpan> splitEvenly(String text, double duration,
                                                           String grouping) {
        // Any grouping other than "word", null included, splits by grapheme.
        List<Segment> segments = "word".equals(grouping) ? splitWords(text) : splitGraphemes(text);
        int total = 0;
        for (Segment segment : segments) if (!segment.blank) total++;

        List<TextMotions2.TimedSpan> result = new ArrayList<>();
        int index = 0;
        for (Segment segment : segments) {
            if (segment.blank) continue; // blank segments get no time slot
            // Each boundary is computed from the index, so rounding does not accumulate. Example:
            // "ab c" over 3 gives a 0-1, b 1-2, c 2-3, the space skipped.
            double begin = duration * index / Math.max(1, total);
            index++;
            double finish = duration * index / Math.max(1, total);
            result.add(new TextMotions2.TimedSpan(segment.text, segment.start, segment.end, begin, finish));
        }
        return result;
    }

    public static List<TextMotions2.TimedSpan> splitSpan(TextMotions2.TimedSpan span) {
        // Pieces are timed from zero over the span's length, then shifted by its start index and
        // time. Example: "ab" at index 4 timed 1 to 3 gives a [4,5) 1-2 and b [5,6) 2-3.
        double duration = span.endTime - span.startTime;
        List<TextMotions2.TimedSpan> result = splitEvenly(span.text, duration, "grapheme");
        for (TextMotions2.TimedSpan piece : result) {
            piece.startIndex += span.startIndex; piece.endIndex += span.startIndex;
            piece.startTime += span.startTime; piece.endTime += span.startTime;
            // Pieces inherit the span's flags; blank graphemes inside get no piece, leaving index
            // gaps.
            piece.visible = span.visible; piece.pending = span.pending;
        }
        if (!result.isEmpty()) {
            // Pin the outer ends to the span's exact times so shifting cannot open a gap against
            // neighbours.
            result.get(0).startTime = span.startTime;
            result.get(result.size() - 1).endTime = span.endTime;
        }
        return result;
    }

    public static void setTiming(List<TextMotions2.TimedSpan> subtitles, int index,
                                 Double start, Double end, double effectDuration) {
        TextMotions2.TimedSpan span = subtitles.get(index);
        TextMotions2.TimedSpan previous = index == 0 ? null : subtitles.get(index - 1);
        TextMotions2.TimedSpan next = index + 1 == subtitles.size() ? null : subtitles.get(index + 1);
        double newStart = start == null ? span.startTime : start;
        double newEnd = end == null ? span.endTime : end;
        // The start may move back to the previous cue's start and the end forward to the next
        // cue's end, capped by the duration, so a neighbour can shrink to zero but not invert.
        double lowerBound = previous == null ? 0 : previous.startTime;
        double upperBound = next == null ? effectDuration : Math.min(effectDuration, next.endTime);
        // All checks run before any field changes, so a rejected call leaves the list untouched.
        if (!Double.isFinite(newStart) || !Double.isFinite(newEnd) || !Double.isFinite(upperBound)
                || newStart < lowerBound || newStart > newEnd || newEnd > upperBound)
            throw new IllegalArgumentException("Invalid subtitle timing");
        span.startTime = newStart; span.endTime = newEnd;
        // Only a side that was given moves its neighbour. Example: previous 0-1, span 1-2, next
        // 2-3, duration 4; start 0.5 with end null gives previous 0-0.5 and span 0.5-2.
        if (start != null && previous != null) previous.endTime = newStart;
        if (end != null && next != null) next.startTime = newEnd;
        // assignWordTimings only anchors words to cues that are not pending.
        span.pending = false;
    }

    public static List<TextMotions2.TimedSpan> mergeWithNext(List<TextMotions2.TimedSpan> subtitles,
                                                             int index, String sourceText) {
        // Merging the last cue throws, since index + 1 is past the end.
        return mergeCues(subtitles, index, index + 1, sourceText);
    }

    public static List<TextMotions2.TimedSpan> mergeCues(List<TextMotions2.TimedSpan> subtitles,
                                                         int firstIndex, int lastIndex,
                                                         String sourceText) {
        if (firstIndex < 0 || lastIndex < firstIndex || lastIndex >= subtitles.size())
            throw new IllegalArgumentException("Invalid cue range");
        if (sourceText == null || subtitles.get(firstIndex).startIndex < 0
                || subtitles.get(lastIndex).endIndex > sourceText.length()
                || subtitles.get(lastIndex).endIndex < subtitles.get(firstIndex).startIndex)
            throw new IllegalArgumentException("Invalid source span");
        // Builds a new list of copies, leaving the input unchanged. The merged cue keeps the first
        // cue's start and flags, takes the last cue's end, and re-slices text from sourceText, so
        // gaps join it. Example: "a" [0,1) and "b" [2,3) over "a b" become "a b" [0,3).
        List<TextMotions2.TimedSpan> result = new ArrayList<>();
        for (int index = 0; index < subtitles.size(); index++) {
            TextMotions2.TimedSpan cue = subtitles.get(index).copy();
            if (index == firstIndex) {
                cue.endIndex = subtitles.get(lastIndex).endIndex;
                cue.text = sourceText.substring(cue.startIndex, cue.endIndex);
                cue.endTime = subtitles.get(lastIndex).endTime;
                // The loop's increment then moves past the folded cues.
                index = lastIndex;
            }
            result.add(cue);
        }
        return result;
    }

    /**
     * Re-times the source words: a word matching exactly one subtitle reuses its timing,
     * the remaining words are spread evenly between their timed neighbours.
     */
    public static List<TextMotions2.TimedSpan> assignWordTimings(List<TextMotions2.TimedSpan> subtitles,
                                                                 String sourceText, double effectDuration) {
        // Even split into word and other segments, each pending until a subtitle anchors it.
        List<TextMotions2.TimedSpan> words = splitEvenly(sourceText, effectDuration, "word");
        Map<String, Integer> subtitleCounts = new HashMap<>();
        Map<String, Integer> sourceCounts = new HashMap<>();
        // Only a text occurring exactly once in the source and once among subtitles is matched,
        // avoiding guesses between repeats.
        if (subtitles != null) for (var subtitle : subtitles)
            subtitleCounts.put(subtitle.text, subtitleCounts.getOrDefault(subtitle.text, 0) + 1);
        for (var word : words) sourceCounts.put(word.text, sourceCounts.getOrDefault(word.text, 0) + 1);
        double minimumStart = 0;
        for (var word : words) {
            word.pending = true;
            if (subtitles == null || subtitleCounts.getOrDefault(word.text, 0) != 1
                    || sourceCounts.get(word.text) != 1) continue;
            // The subtitle must not be pending, must fit the effect and must start no earlier than
            // the previous anchor's end, keeping anchors in time order.
            for (var subtitle : subtitles) {
                if (!subtitle.text.equals(word.text) || subtitle.pending
                        || subtitle.startTime < minimumStart || subtitle.endTime > effectDuration) continue;
                word.startTime = subtitle.startTime; word.endTime = subtitle.endTime;
                word.visible = subtitle.visible; word.pending = subtitle.pending;
                minimumStart = subtitle.endTime;
                break;
            }
        }
        // Each run of pending words is spread evenly between the previous word's end, or 0, and
        // the next word's start, or the duration; they stay pending. Example: A, B, C over 9 with
        // B at 2-4 gives A 0-2 and C 4-9.
        for (int index = 0; index < words.size(); ) {
            if (!words.get(index).pending) { index++; continue; }
            int end = index;
            while (end < words.size() && words.get(end).pending) end++;
            double lower = index == 0 ? 0 : words.get(index - 1).endTime;
            double upper = end == words.size() ? effectDuration : words.get(end).startTime;
            // Out-of-order neighbours collapse the run to zero length at lower.
            upper = Math.max(lower, upper);
            for (int word = index; word < end; word++) {
                words.get(word).startTime = lower + (upper - lower) * (word - index) / (end - index);
                words.get(word).endTime = lower + (upper - lower) * (word - index + 1) / (end - index);
            }
            index = end;
        }
        return words;
    }

    public static List<TextMotions2.TimedSpan> buildSpans(TextMotions2.MotionEffect effect,
                                                          String sourceText, double effectDuration) {
        if (effect.cues != null && !effect.cues.isEmpty()) {
            // covered marks each code unit some cue spans, so graphemes no cue reaches can be
            // found.
            boolean[] covered = new boolean[sourceText.length()];
            boolean subtitleMatches = true;
            for (var subtitle : effect.cues) {
                if (subtitle.startIndex < 0 || subtitle.endIndex > sourceText.length()
                        || !sourceText.substring(subtitle.startIndex, subtitle.endIndex).equals(subtitle.text)) {
                    subtitleMatches = false; break;
                }
                for (int index = subtitle.startIndex; index < subtitle.endIndex; index++)
                    covered[index] = true;
            }
            // Only each non-blank grapheme's first code unit is checked, so spaces may fall
            // between cues.
            if (subtitleMatches) for (var segment : splitGraphemes(sourceText))
                if (!segment.blank && !covered[segment.start]) { subtitleMatches = false; break; }

            List<TextMotions2.TimedSpan> result;
            // Matching, covering cues are reused as copies; otherwise timing is rebuilt by word
            // matching.
            if (subtitleMatches) {
                result = new ArrayList<>();
                for (var subtitle : effect.cues) result.add(subtitle.copy());
            } else {
                result = assignWordTimings(effect.cues, sourceText, effectDuration);
            }

            double subtitleEnd = result.isEmpty() ? 0 : result.get(result.size() - 1).endTime;
            // Only the last span's end is tested; all times scale by duration over it. Example:
            // end 10 with duration 5 halves every time.
            if (subtitleEnd > effectDuration && subtitleEnd > 0)
                for (var subtitle : result) {
                    subtitle.startTime = subtitle.startTime * (effectDuration / subtitleEnd);
                    subtitle.endTime *= effectDuration / subtitleEnd;
                }
            return result;
        }
        // Without cues, split evenly using the effect's grouping.
        return splitEvenly(sourceText, effectDuration, effect.grouping);
    }
}
