/*
 * Holds a versioned set of text motion effects keyed by slot name. Each effect carries its
 * animation parameters and a list of timed cues, and the model can check them. copy duplicates
 * down to each cue, so changing fields on the copy leaves the original untouched, and equals and
 * hashCode compare the same fields. validate never throws: it gathers one message per broken rule
 * and returns them, and an empty list means every check passed.
 */
package app.animation.wrap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

// Text motion model. Each effect slot keeps its own subtitle cues, whose
// source spans refer to substrings of the animation text.
public final class TextMotions2 {

    /**
     * Only version 1 passes validate; any other value adds an issue, but checking goes on.
     */
    public int version = 1;
    /**
     * The key is the slot name; validate requires it among the looked-up motion's tags. The linked
     * map keeps insertion order, which copy preserves, though map equality ignores order.
     */
    public Map<String, MotionEffect> effects = new LinkedHashMap<>();

    /**
     * One timed piece of animation text: text should equal the source substring from startIndex
     * inclusive to endIndex exclusive, in code units, which buildSpans checks. pending marks
     * timing that was spread rather than taken from a subtitle; setTiming clears it.
     */
    public static final class TimedSpan {
        public String text; public int startIndex, endIndex;
        public double startTime, endTime;
        public boolean visible = true, pending = false;
        public TimedSpan(String text,int s,int e,double a,double b){this.text=text;startIndex=s;endIndex=e;startTime=a;endTime=b;}
        public TimedSpan(){}
        /**
         * Copies both flags too, which the five-argument constructor leaves at their defaults.
         */
        public TimedSpan copy(){TimedSpan s=new TimedSpan(text,startIndex,endIndex,startTime,endTime);s.visible=visible;s.pending=pending;return s;}
        @Override public boolean equals(Object o){ if(!(o instanceof TimedSpan t))return false; return Objects.equals(text,t.text)&&startIndex==t.startIndex&&endIndex==t.endIndex&&startTime==t.startTime&&endTime==t.endTime&&visible==t.visible&&pending==t.pending;}
        @Override public int hashCode(){return Objects.hash(text,startIndex,endIndex,startTime,endTime,visible,pending);}
    }

    /**
     * Settings for one slot; motion starts null and must be set to a name TextMotions.lookup
     * recognises for validate to accept it.
     */
    public static final class MotionEffect {
        public String motion;
        public double duration = 1.0;
        public double offset = 0.06;
        public float strength = 0.5f;
        public float sweepWidth = 0.25f;
        public String direction = "up";
        public String order = "forward";
        public String grouping = "grapheme";
        public int color = 0xffffcf40;
        public long seed = 1L;
        /**
         * validate wants cues in order: each startIndex not below the previous endIndex and each
         * startTime not before the previous endTime.
         */
        public List<TimedSpan> cues = new ArrayList<>();
        public double rangeStart = 0.0;
        public double rangeEnd = 100.0;
        /**
         * validate accepts 0 to 6 inclusive.
         */
        public int level = 0;
        public String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        public boolean loop = false;
        public double pause = 0.2;
        /**
         * pathScale, pathOffset and pathSpread are range-checked only for motions whose name
         * starts with "P_": scale 0.1 to 5, offset 0 to 1, spread 0.05 to 1.
         */
        public double pathScale = 1.5;
        public double pathOffset = 0.0;
        public double pathSpread = 0.5;
        public boolean flipX=false,flipY=false,wrap=false;
        /**
         * A null cue list stays null and null entries stay in place, so the copy validates exactly
         * like the original.
         */
        public MotionEffect copy(){MotionEffect c=new MotionEffect();c.motion=motion;c.duration=duration;c.offset=offset;c.strength=strength;c.sweepWidth=sweepWidth;c.direction=direction;c.order=order;c.grouping=grouping;c.color=color;c.seed=seed;c.rangeStart=rangeStart;c.rangeEnd=rangeEnd;c.level=level;c.alphabet=alphabet;c.loop=loop;c.pause=pause;c.pathScale=pathScale;c.pathOffset=pathOffset;c.pathSpread=pathSpread;c.flipX=flipX;c.flipY=flipY;c.wrap=wrap;c.cues=cues==null?null:new ArrayList<>();if(cues!=null)for(TimedSpan s:cues)c.cues.add(s==null?null:s.copy());return c;}
        @Override public boolean equals(Object o){if(!(o instanceof MotionEffect a))return false;return Objects.equals(motion,a.motion)&&duration==a.duration&&offset==a.offset&&strength==a.strength&&Objects.equals(direction,a.direction)&&Objects.equals(order,a.order)&&Objects.equals(grouping,a.grouping)&&color==a.color&&seed==a.seed&&Objects.equals(cues,a.cues)&&rangeStart==a.rangeStart&&rangeEnd==a.rangeEnd&&level==a.level&&Objects.equals(alphabet,a.alphabet)&&loop==a.loop&&pause==a.pause&&sweepWidth==a.sweepWidth&&pathScale==a.pathScale&&pathOffset==a.pathOffset&&pathSpread==a.pathSpread&&flipX==a.flipX&&flipY==a.flipY&&wrap==a.wrap;}
        @Override public int hashCode(){return Objects.hash(motion,duration,offset,strength,direction,order,grouping,color,seed,cues,rangeStart,rangeEnd,level,alphabet,loop,pause,sweepWidth,pathScale,pathOffset,pathSpread,flipX,flipY,wrap);}    }

    public TextMotions2 copy(){
        TextMotions2 c=new TextMotions2();c.version=version;
        // A null map stays null and null effect values stay as null entries, so validate reports
        // the same issues on the copy.
        c.effects=effects==null?null:new LinkedHashMap<>();
        if(effects!=null)for(var e:effects.entrySet())c.effects.put(e.getKey(),e.getValue()==null?null:e.getValue().copy());
        return c;
    }
    public boolean isEmpty(){ return effects == null || effects.isEmpty(); }
    public static boolean isFinite(double v) { return !Double.isNaN(v) && !Double.isInfinite(v); }

    public List<String> validate() {
        List<String> issues = new ArrayList<>();
        if (version != 1) issues.add("Unsupported text motion version: " + version);
        // Without a map nothing else can be checked, so this is the only early return.
        if (effects == null) { issues.add("Missing effects"); return issues; }
        for (var entry : effects.entrySet()) {
            String slot = entry.getKey();
            MotionEffect effect = entry.getValue();
            if (effect == null) { issues.add("Missing effect: " + slot); continue; }
            var info = TextMotions.lookup(effect.motion);
            if (info == null) issues.add("Unknown text motion: " + effect.motion);
            else if (!info.tags.contains(slot)) issues.add("Illegal slot: " + slot + " / " + effect.motion);
            // Duration must be strictly positive, offset non-negative and strength within 0 to 1;
            // any failure adds one combined message.
            if (!isFinite(effect.duration) || effect.duration <= 0 || !isFinite(effect.offset) || effect.offset < 0
                    || !isFinite(effect.strength) || effect.strength < 0 || effect.strength > 1)
                issues.add("Invalid motion timing/strength: " + effect.motion);
            if (!isFinite(effect.rangeStart) || !isFinite(effect.rangeEnd) || effect.level < 0 || effect.level > 6)
                issues.add("Invalid numeric parameters");
            if (effect.alphabet == null || effect.alphabet.isEmpty()) issues.add("Empty decode alphabet");
            // A null grouping, order or direction is not in its list and is reported.
            if (!Arrays.asList("grapheme", "word").contains(effect.grouping)) issues.add("Unknown grouping");
            if (!Arrays.asList("forward", "reverse", "random").contains(effect.order)) issues.add("Unknown order");
            if (!Arrays.asList("up", "down", "left", "right").contains(effect.direction)) issues.add("Unknown direction");
            if (!isFinite(effect.pause) || effect.pause < 0) issues.add("Invalid pause");
            // Sweep width lies in (0, 1]: zero is rejected, 1 is accepted.
            if (!isFinite(effect.sweepWidth) || effect.sweepWidth <= 0 || effect.sweepWidth > 1) issues.add("Invalid sweep width");
            if (effect.motion != null && effect.motion.startsWith("P_") && (
                    !isFinite(effect.pathScale) || effect.pathScale < 0.1 || effect.pathScale > 5 || !isFinite(effect.pathOffset)
                    || effect.pathOffset < 0 || effect.pathOffset > 1 || !isFinite(effect.pathSpread) || effect.pathSpread < 0.05
                    || effect.pathSpread > 1)) issues.add("Invalid path parameters: " + effect.motion);
            // last and previousEnd hold the previous cue's end index and end time; starting at 0
            // makes the first cue need non-negative values. Example: [0,3) 0-0.5 then [3,5) 0.5-1
            // passes; a second cue starting at index 2 fails.
            int last = 0;
            double previousEnd = 0;
            for (TimedSpan cue : effect.cues == null ? List.<TimedSpan>of() : effect.cues) {
                if (cue == null || cue.text == null || cue.startIndex < last || cue.endIndex < cue.startIndex
                        || !isFinite(cue.startTime) || !isFinite(cue.endTime)
                        || cue.startTime < previousEnd || cue.endTime < cue.startTime) {
                    issues.add("Invalid subtitle cue");
                    // Stopping at the first bad cue keeps it to one cue message per effect.
                    break;
                }
                last = cue.endIndex;
                previousEnd = cue.endTime;
            }
        }
        return issues;
    }

    @Override public boolean equals(Object o){ if(!(o instanceof TextMotions2 t))return false; return version==t.version && Objects.equals(effects,t.effects); }
    @Override public int hashCode(){ return Objects.hash(version,effects); }
}
