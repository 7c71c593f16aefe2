package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Plain-text access to the system clipboard. A null context or a missing clipboard service does
 * nothing on write and reads as null.
 */
public class ClipboardHelper {

    /**
     * Puts text on the clipboard as the primary plain-text clip.
     */
    public static void copyText(Context context, String text) {
        ClipboardManager clipboard = getClipboard(context);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    public static void copyToClipboard(Context context, String text) {
        copyText(context, text);
    }

    public static void setClipboardText(Context context, String text) {
        copyText(context, text);
    }

    /**
     * Returns the text of the first item of the primary clip, or null when the clipboard holds
     * nothing.
     */
    public static String getClipboardText(Context context) {
        ClipboardManager clipboard = getClipboard(context);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return null;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? null : text.toString();
    }

    private static ClipboardManager getClipboard(Context context) {
        if (context == null) {
            return null;
        }
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
