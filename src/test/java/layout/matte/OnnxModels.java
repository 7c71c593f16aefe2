package layout.matte;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Small ONNX graphs with the input and output names and types the app's segmenter and inpainter
 * expect, written as ModelProto bytes, and an asset pack that puts one on the app's asset path.
 */
final class OnnxModels {
    private OnnxModels() {
    }

    private static final int FLOAT = 1, UINT8 = 2, INT64 = 7;
    private static final int ATTR_INT = 2, ATTR_INTS = 7;

    /** A protobuf message being written, field by field. */
    private static final class Msg {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        private void raw(long v) {
            while ((v & ~0x7FL) != 0) {
                out.write((int) ((v & 0x7F) | 0x80));
                v >>>= 7;
            }
            out.write((int) v);
        }

        Msg num(int field, long v) {
            raw(field << 3);
            raw(v);
            return this;
        }

        Msg bytes(int field, byte[] b) {
            raw((field << 3) | 2);
            raw(b.length);
            out.write(b, 0, b.length);
            return this;
        }

        Msg str(int field, String s) {
            return bytes(field, s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }

        Msg msg(int field, Msg m) {
            return bytes(field, m.out.toByteArray());
        }
    }

    /** NodeProto: op_type 4, input 1, output 2, attribute 5. */
    private static Msg node(String op, String[] in, String out, Msg... attrs) {
        Msg n = new Msg();
        for (String i : in) n.str(1, i);
        n.str(2, out).str(4, op);
        for (Msg a : attrs) n.msg(5, a);
        return n;
    }

    /** AttributeProto: name 1, i 3, ints 8, type 20. */
    private static Msg attr(String name, long... ints) {
        Msg a = new Msg().str(1, name);
        if (ints.length == 1 && !name.equals("axes")) return a.num(3, ints[0]).num(20, ATTR_INT);
        for (long v : ints) a.num(8, v);
        return a.num(20, ATTR_INTS);
    }

    /** ValueInfoProto (name 1, type 2) of a tensor of that element type, shape left open. */
    private static Msg value(String name, int elemType) {
        return new Msg().str(1, name).msg(2, new Msg().msg(1, new Msg().num(1, elemType)));
    }

    /** TensorProto: dims 1, data_type 2, name 8, raw_data 9 (little-endian). */
    private static Msg floats(String name, long[] dims, float... values) {
        Msg t = new Msg();
        for (long d : dims) t.num(1, d);
        ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : values) b.putFloat(f);
        return t.num(2, FLOAT).str(8, name).bytes(9, b.array());
    }

    /** ModelProto: ir_version 1, graph 7, opset_import 8 (opset 13). */
    private static byte[] model(Msg graph) {
        return new Msg().num(1, 7).msg(7, graph).msg(8, new Msg().str(1, "").num(2, 13)).out.toByteArray();
    }

    /**
     * A segmenter taking float [1,3,H,W] and answering [1,H,W]: the red plane, so red pixels are
     * the foreground.
     */
    static byte[] redPlaneSegmenter() {
        Msg index = new Msg().num(2, INT64).str(8, "red")
                .bytes(9, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0).array());
        Msg graph = new Msg()
                .msg(1, node("Gather", new String[] {"input", "red"}, "mask", attr("axis", 1)))
                .str(2, "segmenter").msg(5, index)
                .msg(11, value("input", FLOAT)).msg(12, value("mask", FLOAT));
        return model(graph);
    }

    /**
     * An inpainter taking uint8 "image" [1,3,H,W] and "mask" [1,1,H,W] (0 missing, 255 kept) and
     * answering uint8 [1,3,H,W]: the kept pixels, and blue where the mask marks them missing.
     */
    static byte[] blueFillInpainter() {
        Msg graph = new Msg()
                .msg(1, node("Cast", new String[] {"image"}, "imagef", attr("to", FLOAT)))
                .msg(1, node("Cast", new String[] {"mask"}, "maskf", attr("to", FLOAT)))
                .msg(1, node("Div", new String[] {"maskf", "full"}, "kept"))
                .msg(1, node("Sub", new String[] {"one", "kept"}, "missing"))
                .msg(1, node("Mul", new String[] {"imagef", "kept"}, "keptpart"))
                .msg(1, node("Mul", new String[] {"fill", "missing"}, "fillpart"))
                .msg(1, node("Add", new String[] {"keptpart", "fillpart"}, "outf"))
                .msg(1, node("Cast", new String[] {"outf"}, "out", attr("to", UINT8)))
                .str(2, "inpainter")
                .msg(5, floats("full", new long[0], 255f))
                .msg(5, floats("one", new long[0], 1f))
                .msg(5, floats("fill", new long[] {1, 3, 1, 1}, 0f, 0f, 255f))
                .msg(11, value("image", UINT8)).msg(11, value("mask", UINT8))
                .msg(12, value("out", UINT8));
        return model(graph);
    }

    /** Adds an asset pack holding the model under that asset name to the app's assets. */
    static void install(Context app, String assetName, byte[] model) throws Exception {
        File pack = new File(app.getCacheDir(), "models.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
            zip.putNextEntry(new ZipEntry("assets/" + assetName));
            zip.write(model);
            zip.closeEntry();
        }
        AssetManager assets = app.getAssets();
        int cookie = (int) AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, pack.getPath());
        if (cookie == 0) throw new AssertionError("asset pack not added");
    }
}
