package fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import app.dialog3.SearchLauncher;
import app.goods.GoodsManageLocator;
import app.login.AEResourceService;

import com.elrirel.data.maker_entity.FontNameAndPath;
import com.elrirel.utils.FileUtils;
import com.elrirel.utils.FontManager;

import layout.ae.goods.data.AECommonResource;

/**
 * Turns a picked font resource into a usable font. While a load is in progress, and until the
 * caller has applied the result and calls release, the font's path is listed in
 * FontManager.loadingPaths (FontManager.isLoading reports it).
 */
public final class FontResourceLoader {

    /** A font ready to apply, with the typeface it was checked with. */
    public static class LoadResult {
        public final FontNameAndPath fontInfo;
        public final Typeface typeface;

        public LoadResult(FontNameAndPath fontInfo, Typeface typeface) {
            this.fontInfo = fontInfo;
            this.typeface = typeface;
        }
    }

    private FontResourceLoader() {
    }

    /**
     * Default and asset fonts come from the resource itself; a font file must be readable on the
     * device and is registered with FontManager. Returns null (and marks nothing as loading) when
     * the file is missing or its typeface cannot be created.
     */
    public static LoadResult load(Context context, AECommonResource resource) {
        String path = resource.getDataUri();
        if (TextUtils.isEmpty(path)) return null;
        synchronized (FontManager.loadingPaths) {
            FontManager.loadingPaths.add(path);
        }
        FontNameAndPath font;
        if (FontNameAndPath.isDefault(path) || FileUtils.isAssetsUri(path)) {
            font = resource.toFontAndName();
        } else if (FileUtils.isReadableFile(path)) {
            font = FontManager.getOrCreateFont(resource.resId, path, false);
        } else {
            release(resource);
            return null;
        }
        if (TextUtils.isEmpty(font.resId)) {
            font.resId = resource.resId;
        }
        Typeface typeface = null;
        try {
            if (font.isSystemFont()) {
                typeface = font.getTypeFace(context);
            } else if (font.isAssets) {
                typeface = Typeface.createFromAsset(context.getAssets(), font.Path);
            } else {
                typeface = Typeface.createFromFile(font.Path);
            }
        } catch (RuntimeException e) {
            typeface = null;
        }
        if (typeface == null) {
            release(resource);
            return null;
        }
        return new LoadResult(font, typeface);
    }

    /** Puts the picked font resource on the list of used fonts. */
    public static void recordSelected(AECommonResource resource) {
        AEResourceService goods = GoodsManageLocator.getGoodsManage();
        goods.addCommonResToList(goods.getResTypeName(SearchLauncher.getFontType()), resource, null);
    }

    /** The resource's font is no longer being loaded. */
    public static void release(AECommonResource resource) {
        synchronized (FontManager.loadingPaths) {
            FontManager.loadingPaths.remove(resource.getDataUri());
        }
    }
}
