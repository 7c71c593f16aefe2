package app.drawable;

import drawables.ImagesDrawableFactory;

import pl.droidsonroids.gif.i_2;

public class DecoderRegistry {

    /**
     * Maps type names to factories; "unknown" falls back to the bitmap decoder so unrecognized
     * formats are still tried as still images. Must run before any i_2 lookup by type.
     */
    public static void registerDecoders() {
        //注册解码器
        i_2.c().d("webp", new WebpDrawableFactory());
        i_2.c().d("images", new ImagesDrawableFactory());
        GifDrawableFactory decoder = new GifDrawableFactory();
        BitmapDrawableFactory imgDecoder = new BitmapDrawableFactory();
        i_2.c().d("gif", decoder);
        i_2.c().d("png", imgDecoder);
        i_2.c().d("jpeg", imgDecoder);
        i_2.c().d("jpg", imgDecoder);
        i_2.c().d("ico", imgDecoder);
        i_2.c().d("bmp", imgDecoder);
        i_2.c().d("unknown", imgDecoder);
    }
}
