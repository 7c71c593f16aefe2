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
        FrameSourceRegistry.c().d("webp", new WebpDrawableFactory());
        FrameSourceRegistry.c().d("images", new ImagesDrawableFactory());
        GifDrawableFactory decoder = new GifDrawableFactory();
        BitmapDrawableFactory imgDecoder = new BitmapDrawableFactory();
        FrameSourceRegistry.c().d("gif", decoder);
        FrameSourceRegistry.c().d("png", imgDecoder);
        FrameSourceRegistry.c().d("jpeg", imgDecoder);
        FrameSourceRegistry.c().d("jpg", imgDecoder);
        FrameSourceRegistry.c().d("ico", imgDecoder);
        FrameSourceRegistry.c().d("bmp", imgDecoder);
        FrameSourceRegistry.c().d("unknown", imgDecoder);
    }
}
