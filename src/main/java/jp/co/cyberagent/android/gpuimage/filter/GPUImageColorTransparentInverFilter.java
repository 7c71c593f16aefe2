package jp.co.cyberagent.android.gpuimage.filter;

/**
 * Inverts transparency: opaque pixels become transparent and transparent ones opaque, so a mask
 * covers what it left out (a subtracting mask).
 */
public class GPUImageColorTransparentInverFilter extends GPUImageFilter {
    public static final String TRANSPARENT_INVERT_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    lowp float inverted = 1.0 - color.a;\n"
            + "    lowp vec3 straight = color.a > 0.0 ? color.rgb / color.a : vec3(1.0);\n"
            + "    gl_FragColor = vec4(straight * inverted, inverted);\n"
            + "}";

    public GPUImageColorTransparentInverFilter() {
        super(NO_FILTER_VERTEX_SHADER, TRANSPARENT_INVERT_FRAGMENT_SHADER);
    }
}
