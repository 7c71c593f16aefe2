package app.util2;

/**
 * The symmetric cipher of the JSON that the data caches keep on disk: each character is XORed
 * with the key's characters in turn, so the same call turns plain text into cached text and back.
 * An empty key leaves the text as it is.
 */
public class CipherUtils {
    public static String process(String text, String key) {
        if (text == null || key == null || key.isEmpty()) {
            return text;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key.charAt(i % key.length()));
        }
        return new String(chars);
    }

    public static String crypt(String text, String key) {
        return process(text, key);
    }
}
