/*
 * Computes how each character of a text is drawn at one moment of an animation, from motion
 * effects keyed by slot ("in", "out", "loop", "subtitle", "effect"). computeState keeps one
 * RenderContext per thread and rebuilds it when the motions, text or duration change. It then
 * hands the context to evaluate, which splits the duration into in, hold and out windows and runs
 * each present slot's effect through applyEffect in phaseNames order. Every effect mutates one
 * shared EffectState, so later slots scale or overwrite what earlier ones set. renderText uses the
 * same path to substitute text for counter, roller and decode effects, and all randomness comes
 * from seeded hashing, so equal inputs give equal frames.
 */
package app.animation.wrap;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class AnimationEngine {
    /**
     * Order matters: evaluate applies slots in this order, so an "out" alpha factor multiplies
     * whatever "in" left, and a later slot can overwrite fields such as skewX or colorA.
     */
    public static final String[] phaseNames = {"in", "out", "loop", "subtitle", "effect"};
    /**
     * Holds the last context built on this thread; computeState replaces it whenever its inputs
     * differ, so alternating between two texts on one thread rebuilds it each time.
     */
    public static final ThreadLocal<RenderContext> contextCache = new ThreadLocal<RenderContext>();

    /**
     * Returns the text to draw for the whole string. Only the "effect" slot is consulted, and any
     * other motion, or missing motions, leaves source unchanged.
     */
    public static String renderText(TextMotions2 motions, String source, double seconds, double duration) {
        TextMotions2.MotionEffect effect;
        if (motions == null || motions.effects == null || (effect = motions.effects.get((Object)"effect")) == null) {
            return source;
        }
        // Counter and roller both replace the whole text with the interpolated number. Example:
        // range 0 to 100, duration 2 and seconds 0.5 give progress 0.25 and value 25, which
        // becomes "25.0" with level 1. Locale.ROOT keeps '.' as the decimal separator whatever the
        // default locale.
        if ("B1_COUNTER".equals(effect.motion) || "B1_ROLLER".equals(effect.motion)) {
            double progress = AnimationEngine.clamp01(seconds / effect.duration);
            double number = effect.rangeStart + (effect.rangeEnd - effect.rangeStart) * progress;
            return String.format(Locale.ROOT, "%." + effect.level + "f", new Object[]{number});
        }
        if ("B1_DECODE".equals(effect.motion)) {
            StringBuilder out = new StringBuilder();
            // Each grapheme asks computeState for the state of its first code unit, with mirrorX 1
            // and no mirrorZ or tilt. A null text means the grapheme is already revealed, so it is
            // copied as is. This goes through the thread's cached context, shared with per-char
            // calls.
            for (TextSegmenter.Segment segment : TextSegmenter.splitGraphemes(source)) {
                String value = AnimationEngine.computeState(motions, source, segment.start, seconds, duration, 1.0f, 0.0f, 0.0f).text;
                out.append(value != null ? value : segment.text);
            }
            return out.toString();
        }
        return source;
    }

    public static EffectState computeState(TextMotions2 motions, String source, int charIndex, double seconds, double duration, float mirrorX, float mirrorZ, float tilt) {
        // With no motions there is nothing to animate, so a default state comes back: alpha 1,
        // unit scale and no offsets.
        if (motions == null) {
            return new EffectState();
        }
        RenderContext ctx = contextCache.get();
        // The cache is reused only when the motions compare equal, the text is equal and the
        // duration is identical. A NaN duration never equals itself, so it rebuilds on every call.
        if (ctx == null || !ctx.source.equals(motions) || !Objects.equals(ctx.text, source) || ctx.time != duration) {
            ctx = AnimationEngine.createContext(motions, source, duration);
            contextCache.set(ctx);
        }
        return AnimationEngine.evaluate(ctx, charIndex, seconds, mirrorX, mirrorZ, tilt);
    }

    public static RenderContext createContext(TextMotions2 motions, String source, double duration) {
        // Null motions are validated as an empty default, and a null text becomes "" so CharLayout
        // can size its arrays.
        TextMotions2 resolved = motions == null ? new TextMotions2() : motions;
        List<String> errors = resolved.validate();
        // All validation messages go into one exception, so a bad effect set fails here before any
        // layout is built.
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(errors.toString());
        }
        return new RenderContext(resolved, source == null ? "" : source, duration);
    }

    // For "random" order, the rank of the index among all indices sorted by their seeded hash.
    public static int permuteIndex(int index, int count, String order, long seed) {
        // Example: count 5 and index 1 give 3.
        if ("reverse".equals(order)) {
            return count - 1 - index;
        }
        if ("random".equals(order)) {
            // Ties on equal hashes are broken by the lower index, which makes the ranks over
            // 0..count-1 a permutation with no duplicates. Each call is linear in count, so
            // ranking all units is quadratic. Unknown or null orders keep the index.
            long current = AnimationEngine.mixHash((long)index + seed);
            int result = 0;
            for (int item = 0; item < count; ++item) {
                long candidate = AnimationEngine.mixHash((long)item + seed);
                if (candidate >= current && (candidate != current || item >= index)) continue;
                ++result;
            }
            return result;
        }
        return index;
    }

    public static EffectState evaluate(RenderContext ctx, int charIndex, double seconds, float mirrorX, float mirrorZ, float tilt) {
        EffectState state = new EffectState();
        TextMotions2 motions = ctx.source;
        String source = ctx.text;
        double duration = ctx.time;
        // A non-finite time, or a duration that is not positive, yields the default state before
        // any division by the duration.
        if (!(Double.isFinite(seconds) && Double.isFinite(duration) && duration > 0.0)) {
            return state;
        }
        Timing timing = AnimationEngine.computeTiming(motions, duration);
        // Time is clamped to [0, duration], so asking past the end shows the final frame.
        double time = Math.max(0.0, Math.min(duration, seconds));
        TextMotions2.TimedSpan activeSubtitle = AnimationEngine.findSubtitleAt(ctx, charIndex, time);
        // A char covered by a visible subtitle span at this time suppresses the loop slot.
        boolean subtitleVisible = activeSubtitle != null && activeSubtitle.visible;
        for (String phase : phaseNames) {
            double progress;
            TextMotions2.MotionEffect effect = motions.effects.get((Object)phase);
            if (effect == null) continue;
            if ("in".equals(phase)) {
                // "in" runs only before inDuration, with progress rising from 0 to 1; an
                // inDuration of 0 skips it entirely.
                if (!(time < timing.inDuration)) continue;
                progress = AnimationEngine.clamp01(time / Math.max(1.0E-6, timing.inDuration));
            } else if ("out".equals(phase)) {
                // "out" runs in the last outDuration seconds, with progress falling from 1 to 0 at
                // the end, so effects that fade with progress fade out here.
                if (!(time > duration - timing.outDuration)) continue;
                progress = AnimationEngine.clamp01((duration - time) / Math.max(1.0E-6, timing.outDuration));
            } else if ("loop".equals(phase)) {
                // "loop" runs only in a non-empty hold window between in and out, and its progress
                // wraps every effect.duration. Example: inDuration 1, effect duration 2 and time 4
                // give (4 - 1) / 2 = 1.5, which wraps to 0.5.
                if (!(timing.holdDuration > 0.0 && time >= timing.inDuration && time <= duration - timing.outDuration && !subtitleVisible)) continue;
                progress = AnimationEngine.fractionOf((time - timing.inDuration) / effect.duration);
            } else {
                // "subtitle" and "effect" run over the whole duration, reach 1 after their own
                // effect.duration and stay there.
                progress = AnimationEngine.clamp01(time / effect.duration);
            }
            AnimationEngine.applyEffect(state, ctx, effect, phase, source, charIndex, time, duration, progress, mirrorX, mirrorZ, tilt);
        }
        // The factors applied above need not keep alpha in [0, 1], so it is clamped once after all
        // slots.
        state.alpha = (float)AnimationEngine.clamp01(state.alpha);
        return state;
    }

    public static void applyEffect(EffectState state, RenderContext ctx, TextMotions2.MotionEffect effect, String slot, String source, int charIndex, double seconds, double duration, double progress, float mirrorX, float mirrorZ, float tilt) {
        // RenderContext builds one layout per effect key, so every slot of the context's motions
        // has one.
        CharLayout layout = ctx.layouts.get((Object)slot);
        int unitCount = layout.unitCount;
        // An index outside the layout falls back to unit 0. The clamp matters for trailing blanks:
        // in "ab " the space gets unit 2 while unitCount is 2, so it maps to 1.
        int unitIndex = charIndex >= 0 && charIndex < layout.charWordIndex.length ? Math.min(layout.charWordIndex[charIndex], unitCount - 1) : 0;
        boolean nonPrintable = charIndex < 0 || charIndex >= layout.charWordIndex.length || layout.isSpace[charIndex];
        // slotIndex is the unit's rank in the effect's order and drives staggering, while
        // unitIndex stays in text order and drives waves, random seeds and decoding.
        int slotIndex = layout.permutation[unitIndex];
        double charProgress = AnimationEngine.computeCharProgress(progress, slotIndex, unitCount, effect.offset, effect.duration);
        float strength = effect.strength;
        // One full sine cycle per unit of progress; wave shifts each unit by 0.7 radians so
        // neighbours move out of step.
        double phase = Math.PI * 2 * progress;
        float wave = (float)Math.sin(phase + (double)unitIndex * 0.7);
        // intensity is 1 when a unit starts and 0 when it has finished, so offsets and rotations
        // scaled by it settle to rest.
        float intensity = (float)(1.0 - charProgress);
        switch (effect.motion) {
            case "A01": {
                state.alpha = (float)((double)state.alpha * progress);
                break;
            }
            case "A02": {
                // Starts offset by (2·strength + 0.5)·mirrorX in effect.direction and slides back
                // to 0 while fading in.
                float dist = (float)(1.0 - progress) * mirrorX * (strength * 2.0f + 0.5f);
                AnimationEngine.applyDirection(state, dist, effect.direction);
                state.alpha = (float)((double)state.alpha * progress);
                break;
            }
            case "A03": {
                // At progress 0, red and green are scaled by 1 − (0.8·strength + 0.2), which is 0
                // at strength 1, and they return to 1 at progress 1.
                float factor = 1.0f - (float)(1.0 - progress) * (0.8f * strength + 0.2f);
                state.colorScaleR *= factor;
                state.colorScaleG *= factor;
                state.alpha = (float)((double)state.alpha * progress);
                break;
            }
            case "A04": {
                // Starts rotated 45·strength degrees, negative for "left", and unwinds to 0.
                state.angleZ += (float)(1.0 - progress) * 45.0f * strength * ("left".equals(effect.direction) ? -1 : 1);
                state.alpha = (float)((double)state.alpha * progress);
                break;
            }
            case "A05": {
                // Blank or out-of-range chars return before touching state, so this effect leaves
                // their alpha as it was.
                if (nonPrintable) {
                    return;
                }
                // With loop set, each unit switches on once its progress passes 0.5 instead of
                // fading.
                state.alpha = (float)((double)state.alpha * (effect.loop ? (charProgress >= 0.5 ? 1.0 : 0.0) : charProgress));
                break;
            }
            case "A06": {
                if (nonPrintable) {
                    return;
                }
                AnimationEngine.applyDirection(state, intensity * mirrorX * (strength + 0.5f), effect.direction);
                state.alpha = (float)((double)state.alpha * charProgress);
                break;
            }
            case "A07": {
                if (nonPrintable) {
                    return;
                }
                // The unit hops in an arc that peaks at half its progress and comes back to 0,
                // while its scale pulses by up to 0.3·strength·intensity.
                state.offsetY = (float)((double)state.offsetY - Math.sin(charProgress * Math.PI) * (double)mirrorX * (double)strength);
                float pulse = (float)Math.sin(charProgress * Math.PI * 2) * intensity * strength * 0.3f + 1.0f;
                state.scaleX *= pulse;
                state.scaleY *= pulse;
                state.alpha = (float)((double)state.alpha * charProgress);
                break;
            }
            case "A08": {
                // Slides along X by mirrorZ rather than mirrorX.
                state.offsetX += mirrorZ * (float)(1.0 - progress) * (strength + 0.2f);
                state.alpha = (float)((double)state.alpha * progress);
                break;
            }
            case "A09": {
                // This is the sweep's position in units. Example: 4 units at progress 0.5 put it
                // at 2, so slot 2 gets weight 1 and slots 1 and 3, a whole unit away, get 0; only
                // units within half a unit are tinted.
                double delta = Math.abs((double)unitCount * progress - (double)slotIndex);
                AnimationEngine.blendColor(state, effect.color, (float)Math.max(0.0, 1.0 - delta * 2.0));
                break;
            }
            case "A10": {
                // Only stores parameters for the drawing side: clipProgress replaces its default
                // of −1, and alpha is left alone.
                state.clipProgress = (float)progress;
                state.colorC = effect.color;
                state.shadowOffset = effect.sweepWidth;
                state.scale = effect.strength;
                state.direction = effect.direction;
                break;
            }
            case "A11": {
                // Red and green pulse together by up to ±12%·strength once per progress cycle.
                state.colorScaleR = (float)((double)state.colorScaleR * (1.0 + Math.sin(phase) * (double)strength * 0.12));
                state.colorScaleG = (float)((double)state.colorScaleG * (1.0 + Math.sin(phase) * (double)strength * 0.12));
                break;
            }
            case "A12": {
                state.angleZ = (float)((double)state.angleZ + Math.sin(phase) * (double)strength * 15.0);
                break;
            }
            case "B1_JITTER": {
                // The offset changes 24 times a second. Separate seeds keep the X and Y axes
                // independent, and unitIndex gives each unit its own path within
                // ±0.15·mirrorX·strength.
                state.offsetX += AnimationEngine.randomFloat(effect.seed, unitIndex, (long)Math.floor(24.0 * seconds)) * mirrorX * strength * 0.15f;
                state.offsetY += AnimationEngine.randomFloat(effect.seed + 1L, unitIndex, (long)Math.floor(24.0 * seconds)) * mirrorX * strength * 0.15f;
                break;
            }
            case "B1_DECODE": {
                // Blank chars and a finished decode leave state.text null, so the original text
                // shows.
                if (nonPrintable || progress >= 1.0) {
                    return;
                }
                TextSegmenter.Segment segment = TextSegmenter.graphemeAt(source, charIndex);
                // Units are revealed in text order whatever effect.order is: unit k shows its real
                // text once progress·unitCount reaches k + 1.
                if (segment == null || progress * (double)unitCount >= (double)(unitIndex + 1)) {
                    return;
                }
                List<TextSegmenter.Segment> alphabet = TextSegmenter.splitGraphemes(effect.alphabet);
                // Maps the random value from [−1, 1) into [0, size), with a new glyph 18 times a
                // second; the Math.min below guards the top edge.
                int pick = (int)Math.floor((double)(AnimationEngine.randomFloat(effect.seed, unitIndex, (long)Math.floor(18.0 * seconds)) + 1.0f) * 0.5 * (double)alphabet.size());
                // Only the grapheme's first code unit carries the glyph and its other code units
                // get "", so a multi-unit grapheme is drawn once.
                state.text = charIndex == segment.start ? alphabet.get(Math.min(alphabet.size() - 1, pick)).text : "";
                break;
            }
            case "B1_TYPEWRITER": 
            case "B1_BACKSPACE": {
                // Backspace counts ranks from the end, so its last-ranked unit is the first one
                // counted as revealed.
                int revealIndex = "B1_BACKSPACE".equals(effect.motion) ? unitCount - 1 - slotIndex : slotIndex;
                // The final pause/duration share of progress, capped at 0.9, is a hold after all
                // units are revealed. Example: duration 2 and pause 0.5 give 0.25, so with 10
                // units progress 0.375 reveals 5 units, those with revealIndex 0 to 4.
                double span = Math.min(0.9, effect.pause / effect.duration);
                double revealed = AnimationEngine.clamp01(progress / Math.max(0.01, 1.0 - span)) * (double)unitCount;
                boolean after = revealed >= (double)(revealIndex + 1);
                // Blanks keep their alpha, so spaces are never hidden by typing.
                if (!nonPrintable) {
                    state.alpha *= after ? 1.0f : 0.0f;
                }
                // The caret sits on the most recently revealed unit, or unit 0 before any is
                // revealed, and blinks on and off every third of a second. flashing marks the case
                // where nothing is revealed yet.
                boolean caret = !nonPrintable && revealIndex == Math.max(0, Math.min(unitCount - 1, (int)revealed - 1)) && (int)(seconds * 3.0) % 2 == 0;
                state.highlighted = caret;
                state.flashing = caret && revealed < 1.0;
                break;
            }
            case "B1_COUNTER": {
                // The counter changes only the text, which renderText supplies, so per-char state
                // is left as it is.
                break;
            }
            case "B1_ROLLER": {
                double rawValue = effect.rangeStart + (effect.rangeEnd - effect.rangeStart) * progress;
                // Only digit chars roll; other chars keep their own text.
                if (charIndex < 0 || charIndex >= source.length() || !Character.isDigit(source.charAt(charIndex))) {
                    return;
                }
                int digitsAfter = 0;
                // Counts every later digit in the whole string, whether adjacent or not.
                for (int i = charIndex + 1; i < source.length(); ++i) {
                    if (!Character.isDigit(source.charAt(i))) continue;
                    ++digitsAfter;
                }
                // Scales the value so that this digit's place becomes the units digit. Example:
                // text "12.5", level 1 and value 12.5: '1' has 2 digits after it and gives 1.25,
                // '2' gives 12.5 and '5' gives 125, so the digits are 1, 2 and 5.
                double scaled = Math.abs(rawValue) / Math.pow(10.0, (double)digitsAfter - (double)effect.level);
                int currentDigit = (int)(Math.floor(scaled) % 10.0);
                state.text = Integer.toString(currentDigit);
                state.nextText = Integer.toString((currentDigit + 1) % 10);
                // rollerFraction is how far this digit has rolled towards nextText, for example
                // 0.5 for the '2' above. At the end it is forced to 0 so the roll rests on the
                // final digit.
                state.rollerFraction = progress >= 1.0 ? 0.0f : (float)AnimationEngine.fractionOf(scaled);
                break;
            }
            case "B1_WAVE": {
                // Each unit bobs along Y by up to 0.35·strength·mirrorX, its phase offset 0.7
                // radians from its neighbour's.
                state.offsetY += wave * mirrorX * strength * 0.35f;
                break;
            }
            case "B1_SWAY": {
                state.tilt += wave * strength * 25.0f;
                break;
            }
            case "B2_FLICKER": {
                // One value for every char (index 0), redrawn 12 times a second. It exceeds 0.3 in
                // about 35% of slots, and in those the alpha drops by 85%·strength.
                boolean flicker = (AnimationEngine.randomFloat(effect.seed, 0, (long)(seconds * 12.0)) > 0.3);
                state.alpha = (float)((double)state.alpha * (1.0 - (double)strength * (flicker ? 0.85 : 0.0)));
                break;
            }
            case "B2_BLUR": {
                state.blur = (float)(1.0 - progress) * mirrorX * strength * 0.3f;
                state.alpha = (float)((double)state.alpha * progress);
                break;
            }
            case "B2_TEAR": {
                // One value for all chars, redrawn 20 times a second; B2_RGB below does the same
                // 15 times a second.
                state.tear = AnimationEngine.randomFloat(effect.seed, 0, (long)(20.0 * seconds)) * mirrorX * strength * 0.4f;
                break;
            }
            case "B2_RGB": {
                // 0.5 + r·0.5 maps the random value into [0, 1).
                state.tremble = (0.5f + AnimationEngine.randomFloat(effect.seed, 0, (long)(seconds * 15.0)) * 0.5f) * mirrorX * strength * 0.12f;
                break;
            }
            case "B2_NEON": {
                long seedSalt = effect.seed;
                long source2 = (long)(seconds * 12.0);
                state.colorB = effect.color;
                // Both random calls use the same seed, index and slot, so glow and brightness
                // flicker together: glow ranges over 0.1 to 0.3 times mirrorX·strength, and alpha
                // is scaled by 0.6 to 1.0.
                state.glow = mirrorX * strength * (0.1f + (0.5f + AnimationEngine.randomFloat(seedSalt, 0, source2) * 0.5f) * 0.2f);
                AnimationEngine.blendColor(state, effect.color, strength * 0.5f);
                state.alpha = (float)((double)state.alpha * (0.6f + (0.5f + AnimationEngine.randomFloat(effect.seed, 0, source2) * 0.5f) * 0.4f));
                break;
            }
            case "B2_WIPE": {
                state.progress = (float)progress;
                break;
            }
            case "B2_TITLE": {
                state.progress = (float)progress;
                state.colorA = effect.color;
                // The skew peaks at strength halfway through and is 0 at both ends.
                state.skewX = (float)(Math.sin(progress * Math.PI) * (double)strength);
                break;
            }
            case "B3_POP": {
                // Chars inside a visible subtitle span that has not started yet are hidden. With
                // no break, POP then continues into the shared subtitle case below, where it also
                // scales.
                for (TextMotions2.TimedSpan span2 : ctx.subtitles.get((Object)"subtitle")) {
                    if (!span2.visible || charIndex < span2.startIndex || charIndex >= span2.endIndex || !(seconds < span2.startTime)) continue;
                    state.alpha = 0.0f;
                }
            }
            case "B3_KARAOKE": 
            case "B3_COLOR": 
            case "B3_BOX": {
                TextMotions2.TimedSpan span3 = AnimationEngine.findSubtitleAt(ctx, charIndex, seconds);
                if (span3 == null || !span3.visible) break;
                // Progress within the span; the 1.0E-4 floor keeps an empty span from dividing by
                // zero.
                double subProgress = AnimationEngine.clamp01((seconds - span3.startTime) / Math.max(1.0E-4, span3.endTime - span3.startTime));
                if ("B3_POP".equals(effect.motion)) {
                    // The scale bumps up to 1 + 0.3·strength at the middle of the span.
                    float amount = 1.0f + (float)Math.sin(subProgress * Math.PI) * strength * 0.3f;
                    state.scaleX *= amount;
                    state.scaleY *= amount;
                    break;
                }
                if ("B3_BOX".equals(effect.motion)) {
                    state.skewX = strength;
                    state.colorA = effect.color;
                    break;
                }
                // Karaoke fills the chars one after another across the span: in a 4-char span at
                // subProgress 0.5 the fill front is at 2, so offsets 0 and 1 get weight 1 and
                // offsets 2 and 3 get 0. B3_COLOR tints at a fixed weight of strength.
                AnimationEngine.blendColor(state, effect.color, "B3_KARAOKE".equals(effect.motion) ? (float)AnimationEngine.clamp01(subProgress * Math.max(1, span3.endIndex - span3.startIndex) - (double)(charIndex - span3.startIndex)) : strength);
                break;
            }
            case "B4_DEPTH": {
                // A unit starts with (8·strength + 2)·mirrorX extra spacing at half scale and
                // settles to normal as its progress reaches 1.
                state.spacing += intensity * mirrorX * (8.0f * strength + 2.0f);
                state.scaleX = (float)((double)state.scaleX * (1.0 - (double)intensity * 0.5));
                state.scaleY = (float)((double)state.scaleY * (1.0 - (double)intensity * 0.5));
                state.alpha = (float)((double)state.alpha * charProgress);
                break;
            }
            case "B4_FLIP": {
                // Units turn from 180 degrees about Y back to face-on as they finish.
                state.rotationY += intensity * 180.0f;
                state.alpha = (float)((double)state.alpha * charProgress);
                break;
            }
            case "B4_CARD": {
                // Turns from 90 degrees about X back to flat.
                state.rotationX += intensity * 90.0f;
                state.alpha = (float)((double)state.alpha * charProgress);
                break;
            }
            default: {
                // Any motion name not listed ends the frame with an exception instead of being
                // ignored.
                throw new IllegalArgumentException("Unsupported motion: " + effect.motion);
            }
        }
    }

    /**
     * Returns the first span in list order that covers the char and whose window [startTime,
     * endTime) holds the time, visible or not. Returns null when there is no subtitle slot or no
     * match.
     */
    public static TextMotions2.TimedSpan findSubtitleAt(RenderContext ctx, int charIndex, double seconds) {
        List<TextMotions2.TimedSpan> subtitles = ctx.subtitles.get((Object)"subtitle");
        if (subtitles == null) {
            return null;
        }
        for (TextMotions2.TimedSpan span : subtitles) {
            if (charIndex < span.startIndex || charIndex >= span.endIndex || !(seconds >= span.startTime) || !(seconds < span.endTime)) continue;
            return span;
        }
        return null;
    }

    /**
     * Keeps a running weighted average in blendedColor. Weight 0 does nothing, and weight 1
     * replaces the colour because the old weight drops to 0. Example: weights 0.5 then 0.5 give an
     * old weight of 0.25 and a total of 0.75, so each channel is one third old and two thirds new.
     * All four bytes, including the top one, are blended.
     */
    public static void blendColor(EffectState state, int color, float weight) {
        float amount = (float)AnimationEngine.clamp01(weight);
        if (amount == 0.0f) {
            return;
        }
        float prevWeight = state.blendWeight * (1.0f - amount);
        float totalWeight = prevWeight + amount;
        if (prevWeight == 0.0f) {
            state.blendedColor = color;
        } else {
            int result = 0;
            for (int shift = 0; shift <= 24; shift += 8) {
                int oldChannel = state.blendedColor >>> shift & 0xFF;
                int newChannel = color >>> shift & 0xFF;
                int mixed = Math.round(((float)oldChannel * prevWeight + (float)newChannel * amount) / totalWeight);
                result |= mixed << shift;
            }
            state.blendedColor = result;
        }
        state.blendWeight = totalWeight;
    }

    /**
     * When in plus out exceed the duration, both shrink in proportion to fill it exactly. Example:
     * in 1, out 1 and duration 1 scale both to 0.5 and leave no hold. Negative durations count as
     * 0.
     */
    public static Timing computeTiming(TextMotions2 motions, double duration) {
        double desiredIn = AnimationEngine.getEffectDuration(motions, "in");
        double desiredOut = AnimationEngine.getEffectDuration(motions, "out");
        double desiredHead = desiredIn + desiredOut;
        boolean overlap = desiredHead > Math.max(0.0, duration);
        double scale = overlap && desiredHead > 0.0 ? Math.max(0.0, duration) / desiredHead : 1.0;
        return new Timing(desiredIn * scale, desiredOut * scale, duration, overlap);
    }

    public static double getEffectDuration(TextMotions2 motions, String slot) {
        TextMotions2.MotionEffect effect = motions != null && motions.effects != null ? motions.effects.get((Object)slot) : null;
        // A missing slot counts as 0 seconds, so it takes no time from the hold.
        return effect == null ? 0.0 : effect.duration;
    }

    /**
     * Staggers units: each rank starts one step later, and every unit animates over the same
     * window of width 1 − (unitCount − 1)·step. The cap keeps that window at 0.1 or more. Example:
     * offset 0.1, duration 1 and 5 units give step 0.1 and window 0.6; rank 2 starts at 0.2, so
     * progress 0.5 gives 0.5. A single unit just gets the clamped progress.
     */
    public static double computeCharProgress(double progress, int rankedCharIndex, int unitCount, double offset, double duration) {
        double step = offset / Math.max(1.0E-6, duration);
        step = Math.min(step, 0.9 / (double)Math.max(1, unitCount - 1));
        return AnimationEngine.clamp01((progress - (double)rankedCharIndex * step) / (1.0 - (double)(unitCount - 1) * step));
    }

    /**
     * NaN passes through, since Math.min and Math.max both return NaN.
     */
    public static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Gives the fractional part, counted upward from the floor for negatives: −0.25 gives 0.75.
     */
    public static double fractionOf(double value) {
        return value - Math.floor(value);
    }

    public static void applyDirection(EffectState state, float distance, String direction) {
        // Null and unknown directions move up, which is negative Y; "down" is positive Y.
        switch (direction == null ? "up" : direction) {
            case "left": {
                state.offsetX -= distance;
                break;
            }
            case "right": {
                state.offsetX += distance;
                break;
            }
            case "down": {
                state.offsetY += distance;
                break;
            }
            default: {
                state.offsetY -= distance;
            }
        }
    }

    // Deterministic pseudo-random value in [-1, 1) derived from the seed, index and time slot.
    public static float randomFloat(long seed, int index, long slot) {
        // Index and slot are each multiplied by a large constant before hashing, so neighbouring
        // indexes and slots feed widely separated inputs to mixHash. All the arithmetic wraps on
        // overflow.
        long value = AnimationEngine.mixHash(seed + (long)index * -7046029254386353131L + slot * 7146057691288625177L);
        // The top 53 bits become a double in [0, 1), which is then mapped to [−1, 1).
        double normalized = (double)(value >>> 11) * ((double)1.0f / (double)(1L << 53));
        return (float)(normalized * 2.0 - 1.0);
    }

    public static long mixHash(long value) {
        // Three xor-shift and multiply rounds mix the input bits across the whole word. Equal
        // inputs give equal outputs, and permuteIndex and randomFloat both depend on that.
        value = (value ^ value >>> 30) * -4658895280553007687L;
        value = (value ^ value >>> 27) * -7723592293110705685L;
        return value ^ value >>> 31;
    }

    /**
     * Holds everything evaluate needs that depends only on motions, text and duration, built once
     * so per-char calls skip layout and span work. source holds the motions' copy(), text holds
     * the string and time holds the duration.
     */
    public static final class RenderContext {
        public final TextMotions2 source;
        public final String text;
        public final double time;
        public final Map<String, CharLayout> layouts = new HashMap<String, CharLayout>();
        public final Map<String, List<TextMotions2.TimedSpan>> subtitles = new HashMap<String, List<TextMotions2.TimedSpan>>();

        public RenderContext(TextMotions2 source, String text, double time) {
            this.source = source.copy();
            this.text = text;
            this.time = time;
            // One CharLayout per effect slot, since each slot may group and order units
            // differently. Subtitle spans are built only for the "subtitle" slot.
            for (Map.Entry<String, TextMotions2.MotionEffect> entry : this.source.effects.entrySet()) {
                TextMotions2.MotionEffect effect = entry.getValue();
                this.layouts.put(entry.getKey(), new CharLayout(text, effect));
                if (!entry.getKey().equals("subtitle")) continue;
                this.subtitles.put(entry.getKey(), TextSegmenter.buildSpans(effect, text, time));
            }
        }
    }

    public static final class Timing {
        public final double inDuration;
        public final double outDuration;
        /**
         * What is left between in and out, never negative.
         */
        public final double holdDuration;
        /**
         * Set when in plus out asked for more than the duration, before they were scaled down.
         */
        public final boolean overlapping;

        public Timing(double inDuration, double outDuration, double duration, boolean overlapping) {
            this.inDuration = inDuration;
            this.outDuration = outDuration;
            this.holdDuration = Math.max(0.0, duration - inDuration - outDuration);
            this.overlapping = overlapping;
        }
    }

    /**
     * Maps each UTF-16 position to the word or grapheme unit it belongs to, and ranks the units
     * for the effect's order.
     */
    public static final class CharLayout {
        public final int[] charWordIndex;
        public final boolean[] isSpace;
        public final int unitCount;
        public final int[] permutation;

        public CharLayout(String source, TextMotions2.MotionEffect effect) {
            this.charWordIndex = new int[source.length()];
            this.isSpace = new boolean[source.length()];
            int unit = 0;
            // Grouping "word" splits the text into words; any other grouping splits it into
            // graphemes.
            for (TextSegmenter.Segment segment : "word".equals(effect.grouping) ? TextSegmenter.splitWords(source) : TextSegmenter.splitGraphemes(source)) {
                for (int i = segment.start; i < segment.end; ++i) {
                    this.charWordIndex[i] = unit;
                    this.isSpace[i] = segment.blank;
                }
                // Blank segments take the number of the next unit but do not count as one, so
                // units are numbered over printable text only.
                if (segment.blank) continue;
                ++unit;
            }
            // At least one unit, so empty or all-blank text still has a unit 0 to map to and a
            // permutation to read.
            this.unitCount = Math.max(1, unit);
            this.permutation = new int[this.unitCount];
            // permutation[unit] is that unit's rank, read as slotIndex in applyEffect.
            for (int i = 0; i < this.unitCount; ++i) {
                this.permutation[i] = AnimationEngine.permuteIndex(i, this.unitCount, effect.order, effect.seed);
            }
        }
    }

    /**
     * Per-char output of one evaluation. The defaults are neutral (no offset, unit scale, alpha 1)
     * so effects can multiply into or add onto them.
     */
    public static final class EffectState {
        /**
         * Null means the char's own text is drawn.
         */
        public String text;
        /**
         * The digit that rolls in next for B1_ROLLER.
         */
        public String nextText;
        public float angleZ;
        public boolean flashing;
        public int colorA;
        public int colorB;
        public int colorC;
        public boolean highlighted;
        /**
         * Default sweep width, replaced by A10.
         */
        public float shadowOffset = 0.25f;
        public float scale;
        public float offsetX;
        public float offsetY;
        public float spacing;
        public float rotationX;
        public float rotationY;
        public float tilt;
        public float blur;
        public float glow;
        public float tremble;
        public float tear;
        public float skewX;
        public float rollerFraction;
        /**
         * Running colour from blendColor, with blendWeight as its accumulated weight; weight 0
         * means no tint.
         */
        public int blendedColor;
        public float blendWeight;
        public float colorScaleR = 1.0f;
        public float colorScaleG = 1.0f;
        public String direction = "right";
        public float scaleX = 1.0f;
        public float scaleY = 1.0f;
        public float alpha = 1.0f;
        /**
         * −1 means no clip sweep; A10 sets it to the phase progress.
         */
        public float clipProgress = -1.0f;
        /**
         * Stays 1 unless a wipe or title effect sets it.
         */
        public float progress = 1.0f;
        /**
         * The effect's alpha stays in the drawn char texture, and the char node keeps the fill
         * alpha from before the effect; otherwise the node applies the effect's alpha.
         */
        public boolean keepFillAlpha;
    }
}
