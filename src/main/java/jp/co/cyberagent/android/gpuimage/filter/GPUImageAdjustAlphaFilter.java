package jp.co.cyberagent.android.gpuimage.filter;

import android.opengl.GLES20;

/**
 * Makes near-black pixels transparent: a pixel whose brightest channel stays below the limit
 * (0..1) loses its alpha, which takes away a black border around the picture.
 */
public class GPUImageAdjustAlphaFilter extends GPUImageFilter {
    public static final String ADJUST_ALPHA_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform lowp float alpha;\n"
            + "void main() {\n"
            + "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    lowp float brightest = max(max(color.r, color.g), color.b);\n"
            + "    gl_FragColor = color * step(alpha, brightest);\n"
            + "}";

    private float alpha;
    private int alphaLocation;

    public GPUImageAdjustAlphaFilter(float alpha) {
        super(NO_FILTER_VERTEX_SHADER, ADJUST_ALPHA_FRAGMENT_SHADER);
        this.alpha = alpha;
    }

    @Override
    public void onInit() {
        super.onInit();
        alphaLocation = GLES20.glGetUniformLocation(getProgram(), "alpha");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setAlpha(alpha);
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        setFloat(alphaLocation, alpha);
    }
}
