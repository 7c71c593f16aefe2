/*
 * Describes one texture image that is either a bundled asset or a path, and turns it into a stream
 * or an image-loader URI. The static factories build the built-in catalogue: getStaticStripesList
 * gives texture1 to texture10, getGifStripesList gives texture11 to texture21, and getStripesList
 * joins them in that order into 21 items. Every call builds new lists and new items, so callers
 * may reorder or edit them without affecting later calls.
 */
package com.elrirel.data.maker_entity;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FontStripesItem {
    public String Path;
    public boolean isAssets;

    public FontStripesItem() {
    }

    public FontStripesItem(String path, boolean isAssets) {
        Path = path;
        this.isAssets = isAssets;
    }

    public String getPath() {
        return Path;
    }

    public void setPath(String path) {
        Path = path;
    }

    public boolean isAssets() {
        return isAssets;
    }

    public void setAssets(boolean Assets) {
        isAssets = Assets;
    }


    /**
     * Assets open through the context's AssetManager, so context must be non-null for them; any
     * other path is read as a local file. The caller owns the returned stream and must close it,
     * and a missing file surfaces as an IOException.
     */
    public InputStream getInputStream(Context context) throws IOException {
        if (isAssets()) {
            //asset文件
            return context.getResources().getAssets().open(Path);
        } else {
            return new FileInputStream(Path);
        }
    }

    /**
     * Produces the string form Universal Image Loader expects: assets get the assets scheme, http
     * and https addresses are returned unchanged, and any other path is wrapped with the file
     * scheme. Example: a non-asset "/sdcard/a.webp" becomes a file-scheme URI for that path.
     */
    public String getUri() {
        if (isAssets) {
            return ImageDownloader.Scheme.ASSETS.wrap(Path);
        }
        ImageDownloader.Scheme Scheme = ImageDownloader.Scheme.ofUri(Path);
        if (Scheme == ImageDownloader.Scheme.HTTP || Scheme == ImageDownloader.Scheme.HTTPS) {
            return Path;
        } else {
            return ImageDownloader.Scheme.FILE.wrap(Path);
        }
    }


    /**
     * Static textures come first, so indexes 0 to 9 hold texture1 to texture10 and indexes 10 to
     * 20 hold texture11 to texture21. An index into this list stays meaningful only while both
     * lists keep their order and length.
     */
    public static List<FontStripesItem> getStripesList() {
        List<FontStripesItem> list = new ArrayList<>();
        list.addAll(getStaticStripesList());
        list.addAll(getGifStripesList());
        return list;
    }

    public static List<FontStripesItem> getStaticStripesList() {
        List<FontStripesItem> Stripes = new ArrayList<>();
        FontStripesItem item1 = new FontStripesItem("texture/texture1.webp", true);
        FontStripesItem item2 = new FontStripesItem("texture/texture2.webp", true);
        FontStripesItem item3 = new FontStripesItem("texture/texture3.webp", true);
        FontStripesItem item4 = new FontStripesItem("texture/texture4.webp", true);
        FontStripesItem item5 = new FontStripesItem("texture/texture5.webp", true);
        FontStripesItem item6 = new FontStripesItem("texture/texture6.webp", true);
        FontStripesItem item7 = new FontStripesItem("texture/texture7.webp", true);
        FontStripesItem item8 = new FontStripesItem("texture/texture8.webp", true);
        FontStripesItem item9 = new FontStripesItem("texture/texture9.webp", true);
        FontStripesItem item10 = new FontStripesItem("texture/texture10.webp", true);
        Stripes.add(item1);
        Stripes.add(item2);
        Stripes.add(item3);
        Stripes.add(item4);
        Stripes.add(item5);
        Stripes.add(item6);
        Stripes.add(item7);
        Stripes.add(item8);
        Stripes.add(item9);
        Stripes.add(item10);
        return Stripes;
    }

    /**
     * Builds eleven asset textures, texture11 to texture21, all flagged as assets.
     */
    public static List<FontStripesItem> getGifStripesList() {
        List<FontStripesItem> Stripes = new ArrayList<>();
        FontStripesItem item1 = new FontStripesItem("texture/texture11.webp", true);
        FontStripesItem item2 = new FontStripesItem("texture/texture12.webp", true);
        FontStripesItem item3 = new FontStripesItem("texture/texture13.webp", true);
        FontStripesItem item4 = new FontStripesItem("texture/texture14.webp", true);
        FontStripesItem item5 = new FontStripesItem("texture/texture15.webp", true);
        FontStripesItem item6 = new FontStripesItem("texture/texture16.webp", true);
        FontStripesItem item7 = new FontStripesItem("texture/texture17.webp", true);
        FontStripesItem item8 = new FontStripesItem("texture/texture18.webp", true);
        FontStripesItem item9 = new FontStripesItem("texture/texture19.webp", true);
        FontStripesItem item10 = new FontStripesItem("texture/texture20.webp", true);
        FontStripesItem item11 = new FontStripesItem("texture/texture21.webp", true);
        Stripes.add(item1);
        Stripes.add(item2);
        Stripes.add(item3);
        Stripes.add(item4);
        Stripes.add(item5);
        Stripes.add(item6);
        Stripes.add(item7);
        Stripes.add(item8);
        Stripes.add(item9);
        Stripes.add(item10);
        Stripes.add(item11);
        return Stripes;
    }
}
