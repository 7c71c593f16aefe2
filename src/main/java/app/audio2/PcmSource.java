/*
 * Mixes audio sources placed at given start times into one timeline of fixed-size frames of 16-bit
 * stereo PCM, with times in milliseconds. addSegment stores each source as a Segment, and
 * updateBounds keeps the list sorted and the overall start and end current. Each decodeChunk call
 * builds the frame starting at nextDecodePos with fetchPcm, which reads every overlapping segment
 * into a frame-sized buffer at its offset and copies or mixes the results; decodeChunk then
 * advances nextDecodePos by frameDuration, and decodeNext appends the frame to chunks. seekTo
 * discards buffered audio before the target and moves decoding on. addSegment, seekTo and
 * decodeChunk hold the instance monitor while they change segments, chunks or the decode position.
 */
package app.audio2;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Pair;

import app.audio.ShortSampleMixer;
import app.audio.effect.AudioDataSource;
import app.audio.effect.PcmTimeUtils;
import app.util2.AppLogger;
import app.util2.IntPair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PcmSource {
    public static String logTag="audiotest";
    public List<Segment> segments =new ArrayList<Segment>();
    public AudioConfig format;
    public int minBufferSize;
    /**
     * 4 bytes per frame: two channels of 16-bit samples.
     */
    public static int frameSize =Util.getPcmFrameSize(C.ENCODING_PCM_16BIT, 2);
    public double startTime=0;
    public double endTime=0;
    /**
     * Length in milliseconds of one frame of minBufferSize bytes, kept in step by
     * setMinBufferSize.
     */
    public float frameDuration;
    public short[] silenceBuffer;
    /**
     * Start time of the next frame decodeChunk will build; after a seek it points past the audio
     * still buffered.
     */
    public double nextDecodePos=0;

    /**
     * One source placed on the timeline at startTime; endTime stays null until prepare adds the
     * source's data length.
     */
    public static class Segment {
        public AudioDataSource player;
        public double startTime;
        public Double endTime=null;
        /**
         * Returns false and rewinds the player to 0 when pos is before the segment, returns false
         * and leaves the player alone when pos is at or past its end, and otherwise seeks to the
         * offset inside it; for example, startTime 1000 and pos 1250.4 seek the player to 250.
         */
        public boolean seekTo(double pos){
            if (pos <startTime){
                player.seekTo(0);
                return false;
            } else if (pos >=endTime) {
                return false;
            } else {
                double durationToSeek =pos -startTime;
                return player.seekTo(Math.round(durationToSeek));
            }
        }
        public double getEndTime(){
            if(endTime==null)
                prepare();
            return endTime;
        }
        /**
         * Prepares the player once; the null endTime guard makes repeated calls do nothing, such
         * as the call readPcm makes for every frame.
         */
        public void prepare(){
            if(endTime==null){
                player.prepare();
                endTime=this.startTime+player.getDataLength();
            }
        }
        public void release(){
            player.release();
        }
        public int readPcm(byte[] outBuffer,int offset,int length){
            prepare();
            return player.read(outBuffer,offset,length);
        }
        public static Double endTimeOf(Segment seg) {
            return seg.endTime;
        }
    }
    /**
     * Reads length/2 little-endian 16-bit samples starting at offset; an odd trailing byte is
     * ignored and null input gives null.
     */
    public static short[] bytesToShorts(byte[] bytes,int offset,int length){
        if(bytes==null)
            return null;
        final short[] shorts = new short[length / 2];
        ByteBuffer.wrap(bytes,offset,length).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        return shorts;
    }
    /**
     * Inverse of bytesToShorts: writes len_in_shorts samples from offset as little-endian bytes.
     */
    public static byte[] shortsToBytes(final short[] shorts,int offset,int len_in_shorts) {
        if(shorts==null)
            return null;
        final byte[] bytes = new byte[len_in_shorts * 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shorts,offset,len_in_shorts);
        return bytes;
    }
    /**
     * updateBounds calls getEndTime on every segment, so adding a segment prepares its player at
     * once.
     */
    public void addSegment(AudioDataSource player,double start_pos){
        synchronized (this) {
            Segment seg = new Segment();
            seg.player = player;
            seg.startTime = start_pos;

            segments.add(seg);
            updateBounds();
        }
    }
    public PcmSource(){
        configure();
    }
    /**
     * Sets stereo 16-bit output at the rate from PcmTimeUtils and sizes frames from the platform's
     * minimum AudioTrack buffer, which also fixes frameDuration.
     */
    public void configure(){
        format =new AudioConfig();
        format.channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        format.sampleRate = PcmTimeUtils.getSampleRate();
        format.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        setMinBufferSize(AudioTrack.getMinBufferSize(format.sampleRate,format.channelConfig, format.audioFormat));
    }
    public long totalMixTime=0;

    /**
     * trimChunks keeps buffered audio after the target and returns where it ends, so decoding
     * resumes after the kept audio rather than at time itself; every segment is then told to seek
     * to that point.
     */
    public void seekTo(double time){
        synchronized (this) {
            nextDecodePos = trimChunks(chunks, time);
            for (Segment seg : segments) {
                seg.seekTo(nextDecodePos);
            }
        }
    }
    public void seek(long time){
        this.seekTo(time);
    }
    /**
     * Builds the frame [nextDecodePos, nextDecodePos + frameDuration) without advancing the
     * position; decodeChunk does that.
     */
    public short[]fetchPcm(){

        double begin=nextDecodePos;
        float interval=frameDuration;
        double end=begin+interval;
        // The last frame is cut at endTime, and interval then differs from frameDuration, which
        // below makes every segment read a length computed from its overlap.
        if(end>endTime){
            end=endTime;
            interval=(int)(end-begin);
        }
        // This happens when the position is already at or past endTime.
        if(end<=begin){
            AppLogger.error(logTag,"fetch out of time range,begin:%f,end:%f,nextDecodePos:%f,endTime:%f",begin,end,nextDecodePos,endTime);
            return null;
        }

        int samples_inframe=minBufferSize /2;

        // A frame wholly before the first segment is silence; one zeroed array is kept and
        // returned for every such frame, and it is reallocated only when the frame size changes.
        if(end<=startTime){
            if(silenceBuffer==null||silenceBuffer.length!=samples_inframe)
                silenceBuffer=new short[samples_inframe];
            return silenceBuffer;
        }

        short[]result=new short[samples_inframe];
        List<MixSegment> fillsegments=new ArrayList<MixSegment>(segments.size());
        // Only segments overlapping the frame contribute; a segment starting exactly at end or
        // ending exactly at begin is skipped.
        for (Segment seg : segments) {
            if (begin >= Segment.endTimeOf(seg))
                continue;
            if (end <= seg.startTime)
                continue;
            IntPair<Integer> before_interact=null;
            IntPair<Integer> after_interact=null;

            if(begin<seg.startTime){
                before_interact=new IntPair<>((int)begin,(int)seg.startTime);
            }
            if(Segment.endTimeOf(seg)<end){
                after_interact=new IntPair<>((int)seg.getEndTime(),(int)end);

            }
            // Each segment gets a full-frame buffer that stays zero outside the part it covers, so
            // the buffers line up sample for sample when mixed.
            byte[] bydata=new byte[samples_inframe*2];

            int bydate_offset=0;
            // A segment that starts inside the frame is written after the byte count of the gap;
            // for a frame from 1000 to 1040 and a segment starting at 1010, the offset is the byte
            // count PcmTimeUtils gives for 10 ms.
            if(before_interact!=null){
                bydate_offset=(int)PcmTimeUtils.durationMsToBytes(before_interact.getSecond()-before_interact.getFirst());
            }
            MixSegment fillseg=new MixSegment();
            fillseg.startTime=begin;
            fillseg.endTime=end;
            double seek_pos=begin;
            if(begin<seg.startTime){
                seek_pos=seg.startTime;
            }
            double end_pos=end;
            if(end>Segment.endTimeOf(seg)){
                end_pos=Segment.endTimeOf(seg);
            }
            double duration=end_pos-seek_pos;
            int interact_len=(int)duration;
            // A segment covering the whole of a full frame reads exactly minBufferSize bytes; any
            // partial overlap reads the byte count of its duration, which is 30 ms in the example
            // above.
            if(begin!=seek_pos||end!=end_pos||interval!=this.frameDuration){
                interact_len=(int)PcmTimeUtils.durationMsToBytes(duration);
            }else
                interact_len=this.minBufferSize;
            // Rounding in the conversions can push offset plus length past the frame, so the read
            // is shortened to fit.
            if(bydate_offset+interact_len>bydata.length){
                AppLogger.error(logTag,"bydate_offset + interacted_len :%d >bydata.length:%d");
                interact_len=bydata.length-bydate_offset;
            }
            // A failed read is only logged; the zeroed buffer is still used, so that segment adds
            // silence.
            boolean grabed=seg.readPcm(bydata,bydate_offset,interact_len)>0;
            if(!grabed){
                AppLogger.error(logTag,"return false from grabByLen,offset:%d,len:%d",bydate_offset,interact_len);
            }
            fillseg.samples= bytesToShorts(bydata,0,bydata.length);
            fillsegments.add(fillseg);
        }
        {
            // With no segment the zeroed result is returned, one segment is copied as is, and
            // several are mixed into result one after another, with the time spent added to
            // totalMixTime.
            if(fillsegments.size()<1){
                AppLogger.error(logTag,"no segment found for pcm");
            }else if(fillsegments.size()==1){
                short[] filledsamples=fillsegments.get(0).samples;
                System.arraycopy(filledsamples,0,result,0,filledsamples.length);
            }else{//several segments cover this frame: mix them
                long begntime=System.currentTimeMillis();
                for(MixSegment seg:fillsegments){
                    seg.mixInto(result);
                }
                long duration=System.currentTimeMillis()-begntime;
                totalMixTime+=duration;
            }
            return result;
        }
    }
    /**
     * Decoded frames in time order; decodeNext appends to it and seekTo trims it.
     */
    public List<DecodedChunk> chunks=new ArrayList<>(50);
   /**
    * endTime is fixed from the sample count at construction; trimChunks later moves startTime
    * forward and drops leading samples but leaves endTime unchanged.
    */
   public static class DecodedChunk{
        public short[] samples;
        public double startTime;
        public final boolean isFinal;
        public DecodedChunk(double startTime, short[] samples)
        {
            this.samples=samples;
            this.startTime=startTime;
            this.isFinal=false;
            this.endTime=this.startTime+PcmTimeUtils.shortCountToDurationMs(samples.length);
        }
        public final double endTime;
    }

    public boolean decodeNext()throws InterruptedException{

        synchronized (this) {
            Pair<Double,short[]> pairs = decodeChunk();
            if (pairs == null) {
                return false;
            }
            DecodedChunk chunk = new DecodedChunk(pairs.first, pairs.second);
            chunks.add(chunk);
        }
        return true;
    }
    /**
     * Returns null once the position reaches endTime or when there are no segments; otherwise it
     * returns the frame with its start time and advances the position by the fractional
     * frameDuration.
     */
    public Pair<Double,short[] > decodeChunk(){
        synchronized (this) {
            double begin=nextDecodePos;
            if (begin >= endTime )
            {
                return null;
            }
            // A negative position is logged and clamped to 0 here, after begin has already been
            // read.
            if(this.nextDecodePos<0){
                AppLogger.error(logTag,"nextDecodePos < 0");
                this.nextDecodePos=0;
            }
            if (segments.size() > 0) {
                short[] shorts = fetchPcm();
                nextDecodePos += frameDuration;
                // totalMixTime covers one pass over the timeline and starts over once the end is
                // reached.
                if (nextDecodePos >= endTime) {
                    this.totalMixTime=0;
                }
                return new Pair<>(begin,shorts);
            }
        }
        return null;
    }


    public void prepareSegments(){

        for(Segment seg:segments){
            seg.prepare();
        }
    }
    /**
     * For a 7056-byte buffer at 44100 Hz with 4-byte frames, this gives 7056 * 1000 / 176400 = 40
     * ms.
     */
    public void setMinBufferSize(int minBufferSize){
        this.minBufferSize =minBufferSize;
        // Frame duration keeps the fractional milliseconds, so successive frame start times follow
        // the exact byte length.
        this.frameDuration= minBufferSize * 1000f / (PcmTimeUtils.getSampleRate() * frameSize);
    }
    public static class MixSegment {
        public double startTime;
        public double endTime;
        public short[] samples;
        /**
         * When the sizes differ, the mismatch is logged and only the shorter length is mixed.
         */
        public void mixInto(short[] dest){
            int length=samples.length;
            if(dest.length!=samples.length){
                AppLogger.error(logTag,"mix buffer len:%d is not equal to fillsegment len:%d",dest.length,samples.length);
                length=Math.min(dest.length,samples.length);
            }
            ShortSampleMixer.mixBuffers(samples,0,length,dest,0);
        }
    }
    /**
     * Sorting by startTime puts the earliest segment first, and endTime becomes the latest end
     * over all segments rather than the last segment's end, since segments may overlap; segments
     * 0–5000 and 1000–3000 give 0 to 5000. An empty list resets both values to 0.
     */
    public void updateBounds() {
        if(segments.size()>0) {
            Collections.sort(segments, new Comparator<Segment>() {
                @Override
                public int compare(Segment o1, Segment o2) {
                    return Double.compare(o1.startTime, o2.startTime);
                }
            });
            double end = 0;
            for (Segment seg : segments) {
                double e = seg.getEndTime();
                if (e > end)
                    end = e;
            }
            this.endTime = end;
            this.startTime = segments.get(0).startTime;
        }else {
            endTime = 0;
            startTime = 0;
        }
    }
    public double getDuration() {
        return endTime-startTime;
    }
    public double getEndTime() {
        return endTime;
    }
    public double getStartTime() {
        return startTime;
    }
    /**
     * Walks the chunks in order, removing those that end at or before end or start after it, until
     * it meets the chunk spanning end; that chunk is cut to start at end and stops the walk, so
     * later chunks stay. Returns the end of the last kept chunk, or end when none remain: chunks
     * 0–40, 40–80 and 80–120 with end 50 leave 50–80 and 80–120 and return 120.
     */
    public static double trimChunks(List<DecodedChunk> chunks, double end) {
        if(chunks.size() > 0) {
            List<DecodedChunk> removing = new ArrayList<DecodedChunk>();
            for (PcmSource.DecodedChunk chunk : chunks) {
                if (chunk.endTime <= end) {
                    removing.add(chunk);
                } else if (chunk.startTime <= end && chunk.endTime > end) {
                    // The dropped samples are the count PcmTimeUtils gives for end minus the chunk
                    // start; a count at or beyond the chunk length leaves an empty array.
                    int pos = (int) PcmTimeUtils.durationMsToSampleCount(end - chunk.startTime);
                    int new_len=chunk.samples.length-pos;
                    chunk.startTime = end;
                    if(new_len<=0){
                        chunk.samples=new short[0];
                    }else {
                        short[] newbuf = new short[new_len];
                        System.arraycopy(chunk.samples,pos,newbuf,0,newbuf.length);
                        chunk.samples = newbuf;
                    }
                    break;
                } else if (chunk.startTime > end) {
                    removing.add(chunk);
                }
            }
            for (PcmSource.DecodedChunk t : removing)
                chunks.remove(t);
            if(chunks.size()<1)
                return end;
            return chunks.get(chunks.size() - 1).endTime;
        }
        return end;

    }
    @Override
    public String toString(){
        // The first value printed is frameDuration, under the label duration.
        return String.format("duration:%f,startTime:%f,endTime:%f,nextDecodePos:%f,minbuffer:%d",frameDuration,startTime,endTime,nextDecodePos,minBufferSize);
    }

}
