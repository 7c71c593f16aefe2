/*
 * Runs the frame mixing of PcmSource on its own thread and queues the frames for a consumer.
 * startDecoding prepares the segments and starts a thread that calls decodeNext in a loop until it
 * is stopped or finished. The consumer takes frames from the front of chunks with pollChunk or
 * pollSamples, which also advance position. The chunk list is shared by both threads and is
 * changed only under the decoder's monitor, while running and finished are atomic flags that both
 * sides read.
 */
package app.audio2;

import app.util2.AppLogger;

import java.util.concurrent.atomic.AtomicBoolean;

public class PcmDecoder extends PcmSource  {

    public AtomicBoolean running= new AtomicBoolean(true);
    public AtomicBoolean finished= new AtomicBoolean(false);
    public String name="";
    public double position=0;
    public class DecodeThread extends Thread {

        @Override
        public void run() {
            Thread.currentThread().setName("decode audio "+ name);
            PcmDecoder.runFromThread(PcmDecoder.this);

        }
    }
    static public void runFromThread(PcmDecoder decoder){
        decoder.decodeLoop();


    }
    /**
     * When a step is refused but both flags still allow work, the queue is full, so the thread
     * waits 10 ms and retries; otherwise the loop ends. Exceptions are logged and the loop
     * continues.
     */
    public final void decodeLoop(){
        while (running.get()&&!finished.get())
        {
           try {
               if(!decodeNext()){
                   if(running.get()&&!finished.get())
                       Thread.sleep(10);
                   else
                       break;
               }

           }catch (Exception e){
               AppLogger.error("PCMConvert",e);
           }
        }
        Thread.currentThread().setName("");
    }
    /**
     * Only signals the loop and releases the players; it does not wait for the decode thread,
     * which leaves at its next flag check.
     */
    public void stop(){
        running.set(false);
        synchronized (this) {
            for (Segment seg : this.segments)
                seg.release();
        }

    }

    @Override
    public boolean decodeNext() throws InterruptedException{
        if(chunks.size()>1000)//buffer is full
            return false;
        boolean res=super.decodeNext();

        // Reaching endTime or producing no frame sets finished, which makes decodeLoop exit
        // instead of sleeping.
        if(nextDecodePos>=endTime||!res)
            finished.set(true);
        return res;
    }
    @Override
    public void seek(long pos){
        super.seek(pos);
    }
    public DecodedChunk pollChunk(){
        DecodedChunk chunk =null;
        try {
            // This unlocked test lets an empty queue return without taking the monitor; emptiness
            // is checked again under the lock before anything is removed.
            if(chunks.isEmpty())
                return null;
            synchronized (this) {
                if (!chunks.isEmpty()) {
                    chunk=chunks.remove(0);
                    position=chunk.endTime;
                }
            }
        }catch (Exception e){
            AppLogger.error("PCMConvert",e);
        }
        return chunk;
    }
    public short[]pollSamples(){
        DecodedChunk chunk =null;
        try {
            if(chunks.isEmpty())
                return null;
            synchronized (this) {
                if (!chunks.isEmpty()) {
                    chunk=chunks.remove(0);
                    position=chunk.endTime;
                }
            }
        }catch (Exception e){
            AppLogger.error("PCMConvert",e);
        }
        return chunk==null?null:chunk.samples;
    }

    public boolean isFinished(){
        return finished.get();
    }
    public boolean isBufferEmpty(){
        return chunks.isEmpty();
    }
    /**
     * True until the first chunk is polled, since position then holds that chunk's end time.
     */
    public boolean isAtStart(){
        return position==0;
    }
    public Double peekStartTime(){
        Double time=null;
        synchronized (this) {
            if (!chunks.isEmpty()) {
                time=chunks.get(0).startTime;
            }
        }
        return time;
    }

    public void startDecoding()
    {
        synchronized (this) {
            for (Segment seg : segments) {
                seg.prepare();
            }
            new PcmDecoder.DecodeThread().start();
        }
    }
    public PcmDecoder(String name){
        this();
        this.name=name;
    }
    public PcmDecoder(){
        super();
    }
}
