/*
 * Plain holder for a resource's URL, name, tag, MIME type, path and Android Context; every field
 * is public and mutable, and each getter returns its field unchanged.
 */
package app.context;

import android.content.Context;

public class ResourceHolder {
    public  String url;
    public  String name;
    public  String tag;
    public  String mimeType;
    public  String path;
    public  Context context;

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public Context getContext() {
        return context;
    }
}
