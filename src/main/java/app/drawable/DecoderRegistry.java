package app.drawable;

import drawables.ImagesDrawableFactory;

import pl.droidsonroids.gif.FrameSourceRegistry;

public class DecoderRegistry {

    /**
     * Maps type names to factories; "unknown" falls back to the bitmap decoder so unrecognized
     * formats are still tried as still images. Must run before any FrameSourceRegistry lookup by type.
     */
    public static void registerDecoders() {
        //注册解码器
        FrameSourceRegistry.getInstance().register("webp", new WebpDrawableFactory());
        FrameSourceRegistry.getInstance().register("images", new ImagesDrawableFactory());
        GifDrawableFactory decoder = new GifDrawableFactory();
        BitmapDrawableFactory imgDecoder = new BitmapDrawableFactory();
        FrameSourceRegistry.getInstance().register("gif", decoder);
        FrameSourceRegistry.getInstance().register("png", imgDecoder);
        FrameSourceRegistry.getInstance().register("jpeg", imgDecoder);
        FrameSourceRegistry.getInstance().register("jpg", imgDecoder);
        FrameSourceRegistry.getInstance().register("ico", imgDecoder);
        FrameSourceRegistry.getInstance().register("bmp", imgDecoder);
        FrameSourceRegistry.getInstance().register("unknown", imgDecoder);
    }
}
