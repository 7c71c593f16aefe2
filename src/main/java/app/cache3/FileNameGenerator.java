/*
 * Builds a cache file name from a URL by joining the base name from CategoryPage with the URL's
 * extension, leaving the extension off when none qualifies.
 */
package app.cache3;

import android.text.TextUtils;

import app.proxy.CategoryPage;

public class FileNameGenerator implements ImageSource {

    @Override
    public String generateFileName(String url) {
        String extension = getFileExtension(url);
        String biz = CategoryPage.getFileBaseName(url);
        return TextUtils.isEmpty(extension) ? biz : biz + "." + extension;
    }

    public final String getFileExtension(String url) {
        String extension;

        int dotIndex = url.lastIndexOf('.');
        int slashIndex = url.lastIndexOf('/');

        // The extension counts only if its dot comes after the last slash and at most four
        // characters follow it, so "a/b.jpeg" gives "jpeg" (3 + 6 > 8) but "x.abcde" gives "" (7
        // is not > 7).
        if (dotIndex != -1 && dotIndex > slashIndex && dotIndex + 2 + 4 > url.length()) {
            extension = url.substring(dotIndex + 1, url.length());
        } else {
            extension = "";
        }
        return extension;
    }

}
