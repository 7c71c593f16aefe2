package filters;

import java.util.Map;

import app.blend.BlendComposite;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageAlphaBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

/**
 * Makes the GPUImage two-input filter of a blend mode. The "mix" parameter (the strength slider of
 * the alpha mode) sets the alpha blend's mix; without it the blend keeps the library's half mix,
 * where that slider starts.
 */
public final class BlendFilterFactory {

    private BlendFilterFactory() {
    }

    public static GPUImageTwoInputFilter create(int index, BlendComposite.BlendMode mode, Map<String, String> parameters) throws Exception {
        GPUImageTwoInputFilter filter = mode.filterClass.getDeclaredConstructor().newInstance();
        String mix = parameters != null ? parameters.get("mix") : null;
        if (mix != null && filter instanceof GPUImageAlphaBlendFilter) {
            ((GPUImageAlphaBlendFilter) filter).setMix(Float.parseFloat(mix.replace(',', '.')));
        }
        return filter;
    }
}
