package jp.co.cyberagent.android.gpuimage.filter;

/**
 * Turns every pixel fully opaque or fully transparent (alpha at least one half becomes opaque),
 * so the image can serve as a hard-edged mask.
 */
public class GPUImageOpacity1Or0Filter extends GPUImageFilter {
    public static final String OPACITY_1_OR_0_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    lowp float opaque = step(0.5, color.a);\n"
            + "    lowp vec3 straight = color.a > 0.0 ? color.rgb / color.a : vec3(0.0);\n"
            + "    gl_FragColor = vec4(straight * opaque, opaque);\n"
            + "}";

    public GPUImageOpacity1Or0Filter() {
        super(NO_FILTER_VERTEX_SHADER, OPACITY_1_OR_0_FRAGMENT_SHADER);
    }
}
