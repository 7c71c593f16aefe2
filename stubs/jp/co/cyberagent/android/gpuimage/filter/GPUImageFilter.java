// Stand-in for GPUImage for Android (jp.co.cyberagent.android.gpuimage), as the app's fork of it:
// the served 2.1.0 AAR lacks the fork's members and carries Android-only native code. A filter is a pair of
// GLSL shaders; a GL renderer initializes it (init: onInit, onInitialized) and sets the pending
// uniform values before each draw (runPendingOnDrawTasks). GPUImage runs no GL renderer here; a
// caller that draws with a GL context of its own (PixelBuffer.applyFilter) reads the shaders.
package jp.co.cyberagent.android.gpuimage.filter;

import android.opengl.GLES20;

import java.util.LinkedHashMap;
import java.util.Map;

public class GPUImageFilter {
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private final String vertexShader;
    private final String fragmentShader;
    private final Map<Integer, Float> pendingFloats = new LinkedHashMap<>();
    private int program;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /** Called by a GL renderer, on its thread, with the filter's program linked. */
    public final void init(int program) {
        this.program = program;
        onInit();
        onInitialized();
    }

    public void onInit() {
    }

    public void onInitialized() {
    }

    public int getProgram() {
        return program;
    }

    public String getVertexShader() {
        return vertexShader;
    }

    public String getFragmentShader() {
        return fragmentShader;
    }

    /** Sets the uniform values set since the last draw; a GL renderer calls it with the program in use. */
    public void runPendingOnDrawTasks() {
        synchronized (pendingFloats) {
            for (Map.Entry<Integer, Float> entry : pendingFloats.entrySet()) {
                GLES20.glUniform1f(entry.getKey(), entry.getValue());
            }
            pendingFloats.clear();
        }
    }

    /** Sets a float uniform before the next draw. */
    protected void setFloat(int location, float value) {
        synchronized (pendingFloats) {
            pendingFloats.put(location, value);
        }
    }
}
