/*
 * Builds a Grabber that holds local audio time ranges and hands the first one to a ResourceManager
 * as a clipped resource. GrabberFactory turns a serialized MediaFragment list into a grabber,
 * resolving each url against a root path before calling addFragments. Each range added also goes
 * to a CacheSink. The default sink asks the shared PcmCacheManager to decode and cache that range
 * as PCM, so caching starts as soon as fragments are added.
 */
package app.audio.effect;

import com.airbnb.lottie.LottieComposition;
import com.elrirel.data.maker_entity.MediaFragment;
import com.elrirel.utils.FileUtils;

import app.animation.timeline.Grabber;

import app.util2.AppLogger;
import app.util2.ObjectSerializer;

import java.util.ArrayList;
import java.util.List;

import ae.melvinor.ResourceHolder;
import ae.melvinor.ResourceManager;

/**
 * 处理音频资源
 */
public class AudioGrabber implements Grabber {

    /**
     * One second of PCM, sized by PcmTimeUtils and shared by every instance.
     */
    public static final byte[] buffer = new byte[(int) PcmTimeUtils.durationMsToBytes(1000)];
    public static LottieComposition.i_2 factory;

    /**
     * Double-checked lazy creation: the unlocked check avoids locking once the factory is set, and
     * the second check inside the lock stops two threads from each creating a GrabberFactory.
     */
    public static LottieComposition.i_2 getFactory() {
        if (factory != null) return factory;
        synchronized (AudioGrabber.class) {
            if (factory == null)
                return factory = new GrabberFactory();
            else return factory;
        }
    }

    public static class GrabberFactory implements LottieComposition.i_2 {

        @Override
        public Grabber a(String rootPath, byte[] preData) {
            // preData must hold a serialized List<MediaFragment>; a null result gives an empty
            // grabber instead of a failure.
            List<MediaFragment> fragments = (List<MediaFragment>) ObjectSerializer.deserialize(preData);
            if (fragments != null && fragments.size() > 0) {
                for (MediaFragment fragment : fragments) {
                    fragment.url = FileUtils.resolveResourcePath(fragment.url, rootPath);
                }
            }
            AudioGrabber grabber = new AudioGrabber();
            if (fragments != null) grabber.addFragments(fragments);
            return grabber;
        }
    }

    public CacheSink sink;
    public long totalDuration;//总时长
    public List<FragmentRange> segments = new ArrayList<>();

    public AudioGrabber() {
        sink = new PcmCacheSink();
    }

    public AudioGrabber(CacheSink sink) {
        this.sink = sink;
    }

    @Override
    public ResourceHolder createSource(ResourceManager manager) {
        // With no segments there is nothing to play, so null is returned. With more than one, only
        // segment 0 is used and the rest are logged and ignored.
        if (segments.size() < 1) return null;
        if (segments.size() == 1) {
            FragmentRange range = segments.get(0);
            return manager.createClipResource(range.url, range.from, range.end, true);
        } else {
            AppLogger.error("MyAudioGrabber", "audio segments size > 1,only choose first");
            FragmentRange range = segments.get(0);
            return manager.createClipResource(range.url, range.from, range.end, true);
        }
    }

    /**
     * 将时间轴分段信息[MediaFragment]加入到Grabber
     * 之前加入的分段不会被清空
     */
    public synchronized void addFragments(List<MediaFragment> fragments) {
        for (MediaFragment fragment : fragments) {
            FragmentRange range = new FragmentRange(fragment.url, fragment.from, fragment.end);
            segments.add(range);
            // totalDuration is the sum of end - from, e.g. ranges 0–3000 and 5000–6000 give 4000;
            // overlapping ranges are counted twice.
            totalDuration += range.getLength();
            // With the default PcmCacheSink this starts background PCM caching of the range.
            sink.addSegment(range.url, fragment.from, fragment.end);
        }
    }

    @Override
    public synchronized Grabber clone() {
        // The copy shares this grabber's sink, and re-adding the ranges calls sink.addSegment
        // again for each. With the default sink, PcmCacheManager returns early for ranges it
        // already covers.
        AudioGrabber grabber = new AudioGrabber(this.sink);
        List<MediaFragment> fragments = new ArrayList<>(segments.size());
        for (FragmentRange range : segments) {
            fragments.add(range.toMediaFragment());
        }
        grabber.addFragments(fragments);
        return grabber;
    }

    public class FragmentRange {
        public String url;//本地路径
        public final long from;
        public final long end;


        public FragmentRange(String url, long from, long end) {
            this.url = url;
            this.from = from;
            this.end = end;
        }

        @Override
        public FragmentRange clone() {
            return new FragmentRange(this.url, this.from, this.end);
        }

        public synchronized long getLength() {
            return end - from;
        }

        public MediaFragment toMediaFragment() {
            return new MediaFragment(url, from, end);
        }
    }

    public interface CacheSink {
        void addSegment(String path, long from, long end);
    }

    public class PcmCacheSink implements CacheSink {

        @Override
        public void addSegment(String path, long from, long end) {
            PcmCacheManager.getInstance().requestCache(path, from, end);
        }
    }
}
