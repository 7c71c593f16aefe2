/*
 * Describes a font by name, path and file MD5, and turns it into an Android Typeface. getTypeFace
 * maps the reserved names "default" and "defaultbold" to platform faces. For any other font it
 * checks a three-entry static cache keyed by MD5 or name, then loads from assets or a file, and on
 * failure copies in a font found through FontManager. The MD5 is computed at construction for
 * readable non-asset files and drives getFontId, equals, isSameFont and the cache key.
 */
package com.elrirel.data.maker_entity;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import app.util2.ValuePair;
import com.elrirel.utils.FileUtils;
import com.elrirel.utils.FontManager;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.nustaq.serialization.annotations.Version;

import app.util2.AppLogger;
import app.util2.Md5Utils;

public class FontNameAndPath implements Serializable {
    /**
     * Weak references let unused placeholders be garbage-collected; the factories rebuild them on
     * demand.
     */
    static WeakReference<FontNameAndPath> defaultFont, defaultBoldFont;

    /**
     * Reads without locking first, then checks again under the class lock, so callers that miss at
     * the same time all get the instance the first of them created.
     */
    public static FontNameAndPath createDefault() {
        FontNameAndPath ref = null;
        if (defaultFont != null) {
            ref = defaultFont.get();
            if (ref != null) {
                return ref;
            }
        }
        synchronized (FontNameAndPath.class) {
            if (defaultFont != null) {
                ref = defaultFont.get();
                if (ref != null) {
                    return ref;
                }
            }
            ref = new FontNameAndPath("default", null, false);
            defaultFont = new WeakReference<FontNameAndPath>(ref);
            return ref;
        }
    }

    public static FontNameAndPath createDefaultBold() {
        FontNameAndPath ref = null;
        if (defaultBoldFont != null) {
            ref = defaultBoldFont.get();
            if (ref != null) {
                return ref;
            }
        }
        synchronized (FontNameAndPath.class) {
            if (defaultBoldFont != null) {
                ref = defaultBoldFont.get();
                if (ref != null) {
                    return ref;
                }
            }
            ref = new FontNameAndPath("defaultbold", null, false);
            defaultBoldFont = new WeakReference<FontNameAndPath>(ref);
            return ref;
        }
    }

    public static boolean isDefault(String p) {
        return "default".equals(p) || "defaultbold".equals(p);
    }

    /**
     * 需要保存的部分
     */
    public String Name;
    public String Path;
    @Version(19)
    public String fileMd5;

    public boolean isAssets;


    /**
     * Bounds the cache: when three faces are already held, storing a new one first evicts the
     * least recently accessed.
     */
    static final int kMaxCacheFontSize = 3;
    /**
     * Shared by all instances and guarded by locking the map itself; each value holds the Typeface
     * and the time in milliseconds when it was last stored or returned.
     */
    static Map<String, ValuePair<Typeface, Long>> name2font = new HashMap<>();


    public FontNameAndPath() {

    }

    /**
     * Calls generateMD5IfNeed immediately, so hashing a readable non-asset file happens during
     * construction, on the calling thread.
     */
    public FontNameAndPath(String Name, String Path, boolean isAssets) {
        this.Name = Name;
        this.Path = Path;
        this.isAssets = isAssets;//if isAssets.assets/ file
        generateMD5IfNeed();
    }

    public FontNameAndPath(String Name, String Path, boolean isAssets, String resId) {
        this.Name = Name;
        this.Path = Path;
        this.isAssets = isAssets;//if isAssets.assets/ file
        this.resId = resId;
        generateMD5IfNeed();
    }


    public String getPath() {
        return Path;
    }

    public String getName() {
        return Name;
    }

    public String getFontId() {
        if (!TextUtils.isEmpty(fileMd5)) {
            return fileMd5;
        }
        return Name;
    }

    public void setPath(String path) {
        Path = path;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public boolean isAssets() {
        return this.isAssets;
    }

    public void setAssets(boolean isAssets) {
        this.isAssets = isAssets;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FontNameAndPath)) return false;
        FontNameAndPath that = (FontNameAndPath) o;

        // Equality also requires matching isAssets, Name and Path, so two copies of one file at
        // different paths are unequal here, while isSameFont accepts them.
        if (!TextUtils.equals(that.getFontId(), this.getFontId())) {
            return false;
        }
        if (isAssets != that.isAssets) return false;
        if (Name != null ? !Name.equals(that.Name) : that.Name != null) return false;
        return Path != null ? Path.equals(that.Path) : that.Path == null;

    }

    /**
     * Returns true when both MD5s are set and equal, or when this Name is non-empty and matches
     * the other's; Path and isAssets are ignored. Example: two fonts named "Roboto" with no MD5s
     * and different paths match.
     */
    public boolean isSameFont(FontNameAndPath that) {
        if (that.fileMd5 != null && this.fileMd5 != null && TextUtils.equals(that.fileMd5, this.fileMd5)) {
            return true;
        }
        if (TextUtils.isEmpty(this.Name)) {
            return false;
        }
        if (TextUtils.equals(this.Name, that.Name)) {
            return true;
        }
        return false;
    }

    /**
     * Leaves out fileMd5, yet equal objects still hash alike because equals also requires Name,
     * Path and isAssets to match.
     */
    @Override
    public int hashCode() {
        int result = Name != null ? Name.hashCode() : 0;
        result = 31 * result + (Path != null ? Path.hashCode() : 0);
        result = 31 * result + (isAssets ? 1 : 0);
        return result;
    }

    public boolean isSystemFont() {
        return "default".equals(Name) || "defaultbold".equals(Name);
    }

    /**
     * Never returns null: every failure ends in Typeface.DEFAULT. When the FontManager fallback
     * succeeds, this object's Path, Name, isAssets and fileMd5 are overwritten with the found
     * font's values.
     */
    public Typeface getTypeFace(Context context) {
        Typeface typeface = null;
        try {
            String key = null;

            if ("default".equals(this.Name)) {
                return Typeface.DEFAULT;
            }

            if ("defaultbold".equals(this.Name)) {
                return Typeface.DEFAULT_BOLD;
            }
            /**
             * 缓存键优先使用fileMd5,其次使用Name
             */
            if (!TextUtils.isEmpty(fileMd5)) {
                // If there is neither an MD5 nor a name, key stays null and the cache is bypassed.
                key = fileMd5;
            } else if (!TextUtils.isEmpty(this.Name)) {
                key = this.Name;
            }

            if (key != null) {
                synchronized (name2font) {
                    ValuePair<Typeface, Long> intent = name2font.get(key);
                    if (intent != null) {
                        // Refreshing the time on each hit is what makes eviction remove the least
                        // recently used face.
                        intent.b = System.currentTimeMillis();
                        return intent.a;
                    }
                }
            }
            try {
                // With a null context, even an asset font goes to the file check, using its
                // asset-relative path.
                if (isAssets && context != null) {
                    typeface = Typeface.createFromAsset(context.getAssets(), this.Path);
                } else if (FileUtils.isReadableFile(this.Path)) {
                    typeface = Typeface.createFromFile(this.Path);
                }
            } catch (Exception error) {
                AppLogger.error("Font", error);
            }
            // A loaded face is returned only if it can be cached under a key; otherwise only the
            // FontManager fallback can succeed.
            if (typeface == null || TextUtils.isEmpty(key)) {
                //not create font
                FontNameAndPath font = null;
                if (!TextUtils.isEmpty(this.fileMd5)) {
                    font = FontManager.findFontByMd5(this.fileMd5, this);
                }
                if (font == null) {
                    font = FontManager.findFontByName(this.Name, this);
                }
                if (font != null) {
                    AppLogger.log("Font", "find from cache");
                    // Recursive call on the found font, which goes through the same cache and
                    // loading steps under its own key.
                    typeface = font.getTypeFace(context);
                    if (typeface != null) {
                        AppLogger.log("Font", "create font from cache");
                        this.setPath(font.Path);
                        this.setName(font.Name);
                        this.isAssets = font.isAssets;
                        this.fileMd5 = font.fileMd5;
                        return typeface;
                    }

                }
                // Caught by the outer handler, which logs it and returns Typeface.DEFAULT.
                throw new Exception(String.format("failed to creatte font,return null,fontname:%s,path:%s", this.Name, this.Path));
            }

            synchronized (name2font) {
                //delete old typeface
                if (name2font.size() >= kMaxCacheFontSize) {
                    // Scans linearly for the smallest time; for example, with entries stamped 100,
                    // 200 and 300, the one at 100 is removed before the put.
                    String maxOldFontName = null;
                    long curMax = Long.MAX_VALUE;
                    for (Map.Entry<String, ValuePair<Typeface, Long>> entry : name2font.entrySet()) {
                        ValuePair<Typeface, Long> intent = entry.getValue();
                        if (intent.b < curMax) {
                            curMax = intent.b;
                            maxOldFontName = entry.getKey();
                        }
                    }
                    if (maxOldFontName != null) {
                        name2font.remove(maxOldFontName);
                    }
                }
                name2font.put(key, new ValuePair<Typeface, Long>(typeface, System.currentTimeMillis()));
            }

        } catch (Exception exception) {
            AppLogger.error("FontNameAndPath", exception);
            typeface = Typeface.DEFAULT;
        }
        if (typeface == null) {
            return Typeface.DEFAULT;
        }
        return typeface;
    }

    /**
     * Leaves fileMd5 unchanged when it is already set, when the font is an asset, or when
     * FileUtils reports the path unreadable.
     */
    public void generateMD5IfNeed() {
        if (!TextUtils.isEmpty(fileMd5)) {
            return;
        }
        if (isAssets) {
            return;
        }
        if (FileUtils.isReadableFile(Path)) {
            this.fileMd5 = Md5Utils.fileMd5ForPath(this.Path, true);
        }
    }

    public String getExt() {
        if (Path != null) {
            return FileUtils.getFileExt(Path);
        }
        return null;
    }

    @Version(34)
    public String resId;
}
