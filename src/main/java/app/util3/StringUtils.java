/*
 * Static string helpers for stack trace text, null-tolerant map lookup and comparison, blank and
 * printable checks, reflective system property reads, SHA-1 hex digests and two gzip-plus-Base64
 * encoders. The reflective, digest and compression helpers catch failures and return a default,
 * null or empty string instead.
 */
package app.util3;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class StringUtils {

    public static String getStackTrace(Throwable throwable) {
        // A null throwable yields an empty string.
        if (throwable != null) {
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            throwable.printStackTrace(printWriter);
            return result.toString();
        }
        return "";
    }

    /**
     * @param map 如果 map 为空或不包含 key, 则返回 defalutValue
     */
    public static String getMapValue(Map<String, String> map, String key, String defaultValue) {
        if (map != null) {
            String value = map.get(key);
            if (value != null) {
                return value;
            }
        }
        return defaultValue;
    }

    public static boolean isBlank(String str) {
        int strLen;
        // Null, empty and whitespace-only strings, as judged by Character.isWhitespace, all count
        // as blank.
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * 分别判断 str1 和 str2
     * 如果 str1 和 str2 都为空, 则返回真
     * 如果任一个不为空，则必须相等，才为真
     */
    public static boolean equalsSafe(String str1, String str2) {
        if (str1 == null) {
            return str2 == null;
        }
        return str1.equals(str2);
    }

    public static String getSystemProperty(String property, String defaultValue) {
        try {
            // SystemProperties is reached by reflection, and any failure to find or call it falls
            // back to defaultValue.
            Class<?> spClass = Class.forName("android.os.SystemProperties");
            Method method = spClass.getMethod("get", new Class[]{String.class, String.class});
            String value = (String) method.invoke(null, new Object[]{property, defaultValue});
            return value;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean isAsciiPrintable(String value) {
        if (value != null) {
            for (byte curByte : value.getBytes()) {
                // Control bytes from 0 to 31 and DEL (127) are rejected; non-ASCII characters
                // encode to negative bytes under common charsets and are rejected as well.
                // A null value counts as printable.
                if (curByte <= 31 || curByte >= 127) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String nullToEmpty(String val) {
        return val == null ? "" : val;
    }

    public static String sha1Hex(String val) {
        try {
            // Blank input returns null instead of a digest of the whitespace.
            if (isBlank(val)) {
                return null;
            }
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] b = val.getBytes("UTF-8");
            md.update(b, 0, b.length);
            byte[] sha1hash = md.digest();

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < sha1hash.length; i++) {
                // Each byte becomes two lowercase hex digits, with negative bytes formatted
                // unsigned (-1 gives "ff"), so the 20-byte digest yields 40 characters.
                sb.append(String.format("%02x", sha1hash[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null input throws inside the try block and so returns "".
     */
    public static String compressWithLength(String input) {
        try {
            // The prefix is the UTF-16 char count, not the UTF-8 byte count, stored in 4
            // little-endian bytes: "abc" gives 03 00 00 00.
            byte[] lenBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(input.length()).array();
            ByteArrayOutputStream baos = new ByteArrayOutputStream(input.length());
            GZIPOutputStream gos = new GZIPOutputStream(baos);
            gos.write(input.getBytes("UTF-8"));
            // Closing the gzip stream writes its trailer, and it must happen before the bytes are
            // read out.
            gos.close();
            baos.close();
            byte[] ret = new byte[4 + baos.toByteArray().length];
            System.arraycopy(lenBytes, 0, ret, 0, 4);
            System.arraycopy(baos.toByteArray(), 0, ret, 4, baos.toByteArray().length);
            // URL_SAFE swaps the "+" and "/" characters for "-" and "_", and without NO_WRAP the
            // output contains line breaks.
            String result = Base64.encodeToString(ret, Base64.URL_SAFE);
            return result;
        } catch (Exception e) {
            return "";
        }
    }

    public static String compressToBase64(String str) {
        // Blank input returns "" without compressing.
        if (isBlank(str)) {
            return "";
        }
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(str.getBytes("utf-8"));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            GZIPOutputStream gzipos = new GZIPOutputStream(output);

            byte[] buffer = new byte[1024];
            int offset = -1;
            // Copies in chunks of up to 1024 bytes, with offset holding the count each read
            // returned.
            while((offset = input.read(buffer, 0, 1024)) != -1) {
                gzipos.write(buffer, 0, offset);
            }
            gzipos.flush();
            // Closing finishes the gzip data, so the toByteArray call that follows sees the
            // complete stream.
            gzipos.close();
            byte[] compressed = output.toByteArray();
            output.flush();
            output.close();
            input.close();
            // Unlike compressWithLength, there is no length prefix, and the standard alphabet is
            // written on one line.
            return new String(android.util.Base64.encode(compressed, android.util.Base64.NO_WRAP));
        } catch (Exception e) {
            return "";
        }
    }
}
