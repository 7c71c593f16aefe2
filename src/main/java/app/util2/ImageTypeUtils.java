package app.util2;

import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Tells images, videos and audio apart: by extension, or by the first bytes of the content.
 * Content types are given as extensions ("jpg", "png", "gif", "webp", "bmp", "heic", "mp4",
 * "mov", "3gp", "mkv", "avi"), or "invalid" when the bytes match none of them.
 */
public class ImageTypeUtils {
    public static final String INVALID = "invalid";

    private static final List<String> IMAGE_EXTS = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif");
    // What the decoders here read; the media store may list more (heic on some devices).
    private static final List<String> DECODABLE_IMAGES = Arrays.asList("jpg", "png", "gif", "webp", "bmp");
    private static final List<String> VIDEO_EXTS = Arrays.asList("mp4", "m4v", "3gp", "3g2", "mov", "mkv", "webm", "avi", "flv", "wmv", "ts", "mpg", "mpeg");
    private static final List<String> AUDIO_EXTS = Arrays.asList("mp3", "aac", "m4a", "wav", "ogg", "flac", "amr");

    /**
     * The extension of a path or URL (query and fragment dropped), or the string itself when it
     * holds no dot, so that both "a/b.MP4" and "mp4" give "mp4".
     */
    private static String extOf(String pathOrExt) {
        if (pathOrExt == null) return "";
        // A work's resource copy carries the "_ae#ext" suffix after its extension.
        String s = com.elrirel.utils.FileUtils.stripAeExt(pathOrExt);
        int q = s.indexOf('?');
        if (q >= 0) s = s.substring(0, q);
        q = s.indexOf('#');
        if (q >= 0) s = s.substring(0, q);
        int slash = s.lastIndexOf('/');
        if (slash >= 0) s = s.substring(slash + 1);
        int dot = s.lastIndexOf('.');
        if (dot >= 0) s = s.substring(dot + 1);
        return s.toLowerCase(Locale.ROOT);
    }

    public static boolean isImageExtension(String ext) {
        return IMAGE_EXTS.contains(extOf(ext));
    }

    public static boolean isImageFile(String path) {
        return isImageExtension(path);
    }

    public static boolean isVideo(String pathOrType) {
        return VIDEO_EXTS.contains(extOf(pathOrType));
    }

    public static boolean isVideoFile(String path) {
        return isVideo(path);
    }

    /**
     * A video by its extension, or a content URI of the media store's video table.
     */
    public static boolean isVideoUri(String uri) {
        if (TextUtils.isEmpty(uri)) return false;
        if (uri.startsWith("content://") && uri.contains("/video/")) return true;
        return isVideo(uri);
    }

    public static boolean isAudioExt(String ext) {
        return AUDIO_EXTS.contains(extOf(ext));
    }

    public static boolean isAudioType(String ext) {
        return isAudioExt(ext);
    }

    public static List<String> getPlayableAudioExt() {
        return AUDIO_EXTS;
    }

    /**
     * An image the app's decoders read, judged by the file's content.
     */
    public static boolean isSupportedImage(String path) {
        return DECODABLE_IMAGES.contains(detectImageType(path));
    }

    /**
     * The content type of the stream's first bytes, or "invalid". Reads at most 16 bytes.
     */
    public static String detectType(InputStream in) throws IOException {
        byte[] b = new byte[16];
        int n = 0;
        while (n < b.length) {
            int r = in.read(b, n, b.length - n);
            if (r < 0) break;
            n += r;
        }
        return detectType(b, n);
    }

    static String detectType(byte[] b, int n) {
        if (n >= 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8 && (b[2] & 0xff) == 0xFF) return "jpg";
        if (n >= 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "png";
        if (n >= 4 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') return "gif";
        if (n >= 12 && ascii(b, 0, "RIFF")) {
            if (ascii(b, 8, "WEBP")) return "webp";
            if (ascii(b, 8, "AVI ")) return "avi";
            return INVALID;
        }
        if (n >= 2 && b[0] == 'B' && b[1] == 'M') return "bmp";
        if (n >= 12 && ascii(b, 4, "ftyp")) {
            String brand = new String(b, 8, 4, java.nio.charset.StandardCharsets.US_ASCII);
            if (brand.startsWith("hei") || brand.startsWith("mif1") || brand.startsWith("msf1")) return "heic";
            if (brand.startsWith("qt")) return "mov";
            if (brand.startsWith("3g")) return "3gp";
            return "mp4";
        }
        if (n >= 4 && (b[0] & 0xff) == 0x1A && (b[1] & 0xff) == 0x45 && (b[2] & 0xff) == 0xDF && (b[3] & 0xff) == 0xA3) return "mkv";
        return INVALID;
    }

    private static boolean ascii(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            if (b[off + i] != s.charAt(i)) return false;
        }
        return true;
    }

    /**
     * The content type of a stream, as detectType gives it.
     */
    public static String detectImageType(InputStream in) throws IOException {
        return detectType(in);
    }

    /**
     * The content type of a file, as detectType gives it; null when the file can't be read.
     */
    public static String detectImageType(String path) {
        if (TextUtils.isEmpty(path)) return null;
        try (InputStream in = new FileInputStream(path)) {
            return detectType(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static String detectExtension(InputStream in) throws IOException {
        return detectType(in);
    }

    /**
     * The image type of a local file by its content ("jpg", "png", "gif", "webp", ...), or ""
     * when it can't be read or is no image.
     */
    public static String getImageType(String path) {
        String type = detectImageType(path);
        if (type == null || !isImageExtension(type)) return "";
        return type;
    }

    public static String getImageExt(String path) {
        return getImageType(path);
    }

    public static boolean isGif(InputStream in) throws IOException {
        return "gif".equals(detectType(in));
    }
}
