/*
 * Keeps two process-wide font registries, loadedFonts for fonts created by path through
 * getOrCreateFont and customFonts for fonts found in the app's fonts directory. Lookups by path,
 * name or file MD5 search loadedFonts first and then customFonts. The MD5 lookup can also pick up
 * a hash-named file from the directory. loadFontsFromDir scans that directory and feeds a listener
 * on the main thread, and installFont copies a file in and then rescans. Each list is guarded by
 * synchronizing on the list itself. getOrCreateFont holds the loadedFonts lock while
 * findFontByPath takes the customFonts lock, so the nesting order is loadedFonts, then
 * customFonts.
 */
package com.elrirel.utils;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;

import com.elrirel.data.maker_entity.FontNameAndPath;

import app.config.MakerHub;

import app.async.Predicate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import analytics.AppSetting;

import common.EditableLayer;
import app.util2.ObjectSerializer;
import app.util2.AppLogger;
import app.util2.ListUtils;
import app.util2.FontNameReader;
import app.util2.Md5Utils;
import app.util2.ThreadPools;

/**
 * 管理内置字体和自定义字体的加载和查询，及用户字体字体库的管理
 */
public class FontManager {
    /**
     * 已载入的字体列表
     */
    public static List<FontNameAndPath> loadedFonts = new ArrayList<>();
    /**
     * 自定义字体列表
     */
    public static List<FontNameAndPath> customFonts = new ArrayList<>();
    /**
     * Paths that the directory scan skips (see isLoading); isLoading and the serialization in
     * saveFontPaths both lock on this set.
     */
    public static Set<String> loadingPaths = new HashSet<>();
    /**
     * Gate for saveFontPaths: while it is false, that method returns without writing anything.
     */
    public static boolean pathsDirty = false;
    /**
     * Only read by findFontByMd5, which logs a warning when it is set and then searches anyway.
     */
    public static AtomicBoolean searching = new AtomicBoolean(false);
    public static Set<String> pendingMd5s = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Entries carry no dot and are lowercase for isSupportedExtension; findFontByMd5 tries them in
     * this order, so a ttf file wins over an otf file with the same hash name.
     */
    public static String[] fontExtensions = new String[]{"ttf", "otf"};
    public static Paint measurePaint = new Paint();

    /**
     * Runs on the UI thread to hand a batch of already known custom fonts to the listener in one
     * call.
     */
    public static void notifyListener(EditableLayer listener, List list) {
        listener.onFontsLoaded(list);
    }

    /**
     * Returns the live set rather than a copy, so callers lock on it as isLoading and
     * saveFontPaths do.
     */
    public static Set getLoadingPaths() {
        return loadingPaths;
    }
    /**
     * 从自定义字体目录中加载字体，跳过在loadingPaths中的、无法读取名称的和重名的字体，
     * 生成FontNameAndPath对象加入customFonts，并通知listener。
     */
    public static void loadFontsFromDir(Context context, final EditableLayer listener) {
        try{
            // Holds the names already in customFonts plus those accepted during this scan; Set.add
            // returning false is what drops a duplicate name.
            Set nameMap = new HashSet<String>();
            synchronized (customFonts){
                if(customFonts.size()>0){
                    //先返回已有的自定义字体
                    List fonts = new ArrayList(customFonts);
                    if(listener!=null){
                        ThreadPools.runOnUiThread(() -> notifyListener(listener, fonts));
                    }

                    //已经加入customFonts中的，以字体名去重
                    for (FontNameAndPath font : customFonts) {
                        nameMap.add(font.getName());
                    }
                }
            }
            final String fontsDir = FileUtils.getFontsDir(context);
            FontNameReader fontNameReader = new FontNameReader();
            File dir = new File(fontsDir);
            if (dir.exists()) {
                File[] files = dir.listFiles();
                if (files != null && files.length >= 1) {
                    // With newest-first order, when two files carry the same font name the most
                    // recently modified one is kept, because later files fail the nameMap check.
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File left, File right) {
                            //按最后修改时间排序，最新修改放前面
                            return Long.compare(right.lastModified(), left.lastModified());
                        }
                    });
                    for (final File f : files) {
                        if (f != null && !isLoading(f.getAbsolutePath())) {
                            // Each file is opened to read its name; a file whose name can't be
                            // read gives null and is skipped.
                            String fontName = fontNameReader.readFontName(f.getAbsolutePath());
                            //去掉不能读取名称的和重名的
                            if (fontName != null && nameMap.add(fontName)) {
                                final FontNameAndPath font = new FontNameAndPath(fontName, f.getAbsolutePath(), false);
                                boolean added = false;
                                // The name is checked again under the lock because another thread
                                // may have added it after nameMap was filled; only a font that is
                                // actually added gets announced.
                                synchronized (customFonts) {
                                    if (ListUtils.find(customFonts, new Predicate<Boolean, FontNameAndPath>() {
                                        @Override
                                        public Boolean Func1(FontNameAndPath other) {
                                            return TextUtils.equals(other.getName(), fontName);
                                        }
                                    }) == null) {
                                        customFonts.add(font);
                                        added = true;
                                    }
                                }
                                //每加入一个字体就通知显示
                                if (added && listener != null) {
                                    // Each new font is posted on its own, so after the first
                                    // snapshot the listener receives one single-element list per
                                    // font.
                                    ThreadPools.postOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onFontsLoaded(ListUtils.listOf(font));
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            // Any exception ends the scan; fonts added so far stay in customFonts, and the
            // listener gets onLoadFailed on the UI thread.
            if(listener!=null) ThreadPools.runOnUiThread(() -> listener.onLoadFailed());
            AppLogger.error("FontManager",e);
        }
    }

    /**
     * Finds a font whose file MD5 equals md5, skipping exclude by identity. The search order is
     * loadedFonts, then customFonts, then a hash-named file in the fonts directory. An empty md5
     * gives null. generateMD5IfNeed runs on each font the predicate visits, so a lookup can hash
     * files.
     */
    public static FontNameAndPath findFontByMd5(final String md5, final FontNameAndPath exclude) {
        if (TextUtils.isEmpty(md5)) {
            return null;
        }
        if (searching.get()) {
            AppLogger.warn("FontManager", "during search font on find font by md5:" + md5);
        }
        synchronized (loadedFonts) {
            FontNameAndPath fontNameAndPath = ListUtils.find(loadedFonts, new Predicate<Boolean, FontNameAndPath>() {
                @Override
                public Boolean Func1(FontNameAndPath font) {
                    font.generateMD5IfNeed();
                    return font != exclude && TextUtils.equals(font.fileMd5, md5);
                }
            });
            if (fontNameAndPath != null) {
                return fontNameAndPath;
            }
        }
        synchronized (customFonts) {
            FontNameAndPath result = ListUtils.find(customFonts, new Predicate<Boolean, FontNameAndPath>() {
                @Override
                public Boolean Func1(FontNameAndPath font) {
                    font.generateMD5IfNeed();
                    return exclude != font && TextUtils.equals(font.fileMd5, md5);
                }
            });
            if (result != null) {
                return result;
            }
        }
        String fontsDir = FileUtils.getFontsDir(MakerHub.getApplication());
        for (String extension : fontExtensions) {
            // Example: md5 abc tries <fontsDir>/abc.ttf and then <fontsDir>/abc.otf; the first
            // readable one is registered and returned.
            final String filePath = FileUtils.joinFilePath(fontsDir, String.format("%s.%s", md5, extension));
            if (FileUtils.isReadableFile(filePath)) {
                String name = null;
                FontNameReader fontNameReader = new FontNameReader();
                name = fontNameReader.readFontName(filePath);
                // If the name can't be read, the hash itself becomes the name, so the font never
                // has an empty name.
                if (TextUtils.isEmpty(name)) {
                    name = md5;
                }
                final String font_name = name;
                final FontNameAndPath font = new FontNameAndPath(font_name, filePath, false);
                synchronized (customFonts) {
                    //同一路径的字体已存在时返回已有的
                    FontNameAndPath r = ListUtils.find(customFonts, new Predicate<Boolean, FontNameAndPath>() {
                        @Override
                        public Boolean Func1(FontNameAndPath font) {
                            return TextUtils.equals(font.Path, filePath);
                        }
                    });
                    if (r == null) {
                        customFonts.add(font);
                    } else {
                        return r;
                    }
                }
                return font;
            }
        }

        return null;
    }

    /**
     * Case-insensitive exact match: Roboto finds a font named ROBOTO but not Roboto Bold. Fonts
     * with a null name and the exclude instance are skipped; a null name argument gives null.
     */
    public static FontNameAndPath findFontByName(String name, final FontNameAndPath exclude) {
        if (name == null) {
            return null;
        }
        final String loName = name.toLowerCase();
        synchronized (loadedFonts) {
            FontNameAndPath result = ListUtils.find(loadedFonts, new Predicate<Boolean, FontNameAndPath>() {
                @Override
                public Boolean Func1(FontNameAndPath font) {
                    return font.Name != null && exclude != font && TextUtils.equals(font.Name.toLowerCase(), loName);
                }
            });
            if (result != null) {
                return result;
            }
        }
        synchronized (customFonts) {
            FontNameAndPath result = ListUtils.find(customFonts, new Predicate<Boolean, FontNameAndPath>() {
                @Override
                public Boolean Func1(FontNameAndPath font) {
                    return font.Name != null && exclude != font && TextUtils.equals(font.Name.toLowerCase(), loName);
                }
            });
            return result;
        }
    }

    /**
     * Exact match through TextUtils.equals, so a null fontPath matches a font whose Path is null;
     * a hit in loadedFonts wins over customFonts.
     */
    public static FontNameAndPath findFontByPath(final String fontPath) {
        synchronized (loadedFonts) {
            FontNameAndPath result = ListUtils.find(loadedFonts, new Predicate<Boolean, FontNameAndPath>() {
                @Override
                public Boolean Func1(FontNameAndPath font) {
                    return TextUtils.equals(font.Path, fontPath);
                }
            });
            if (result != null) {
                return result;
            }
        }
        synchronized (customFonts) {
            return ListUtils.find(customFonts, new Predicate<Boolean, FontNameAndPath>() {
                @Override
                public Boolean Func1(FontNameAndPath font) {
                    return TextUtils.equals(font.Path, fontPath);
                }
            });
        }
    }

    /**
     * 按路径查找字体，不存在时创建并加入loadedFonts
     * @param fontPath
     * @return
     */
    public static FontNameAndPath getOrCreateFont(String tag,String fontPath,boolean saveToDb) {
        // The lock spans both the lookup and the insert, so two callers with the same path share
        // one instance; findFontByPath takes this lock again and also takes the customFonts lock.
        synchronized (loadedFonts){
            FontNameAndPath font = findFontByPath(fontPath);
            if(font==null){
                // The literal paths default and defaultbold are named after themselves and ignore
                // saveToDb. Any other path is named by its file name without the extension, e.g.
                // /f/Lato.ttf gives Lato.
                if(TextUtils.equals("default",fontPath)){
                    font = new FontNameAndPath("default",fontPath,false,tag);
                }else if(TextUtils.equals("defaultbold",fontPath)){
                    font = new FontNameAndPath("defaultbold",fontPath,false,tag);
                }else {
                    font = new FontNameAndPath(FileUtils.getFileNameWithoutExt(fontPath),fontPath,saveToDb,tag);
                }
                // Only loadedFonts grows here; customFonts is filled by the directory scan and by
                // findFontByMd5.
                loadedFonts.add(font);
                return font;
            }else {
                return font;
            }
            
        }
    }

    /**
     * 拷入成功后返回字体文件在设备上的实际file path
     * @param context
     * @param srcPath
     * @return
     */
    public static String installFont(Context context, String srcPath, String fontName) {
        try {
            String fontsDir = FileUtils.getFontsDir(context);
            String toPath = null;
            // The target name is fontName when it is given, otherwise the source's file name,
            // joined onto the fonts directory.
            if (TextUtils.isEmpty(fontName)) {
                toPath = FileUtils.getFileNameFromPath(srcPath);
            } else {
                toPath = fontName;
            }
            toPath = FileUtils.joinFilePath(fontsDir, toPath);
            if (FileUtils.isReadableFile(toPath)) {
                //已被安装过的 并且是同一文件时候
                String srcMd5 = Md5Utils.fileMd5ForPath(srcPath, true);
                String destMd5 = Md5Utils.fileMd5ForPath(toPath, true);
                if (TextUtils.equals(srcMd5, destMd5)) {
                    AppLogger.warn("FontManager", "font exists already,not install:" + srcPath);
                    return toPath;
                } else {
                    //若 同名但不同件，生成一个不同名的文件
                    toPath = FileUtils.uniqueFilePath(fontsDir, srcPath);
                }
            }
            FileUtils.copyFile(srcPath, toPath);
            //重新加载字体目录
            FontManager.loadFontsFromDir(context, null);
            // The rescan runs on this thread with no listener, so the new file is in customFonts
            // before the path is returned. That holds unless its name can't be read or duplicates
            // an existing name.
            return toPath;
        } catch (Exception e) {
            // Any failure, including hashing or copying, gives null; the log records only the
            // source path.
            AppLogger.warn("FontManager", "failed to install font to custom dir:%s", srcPath);
            return null;
        }
    }

    /**
     * 支持插入安装的字体扩展名，ttf,otf等
     * @param extension
     * @return
     */
    public static boolean isSupportedExtension(String extension) {
        // The entries have no dot and are lowercase: TTF and otf pass, .ttf does not, and null
        // gives false.
        if (extension != null) {
            extension = extension.toLowerCase();
        }
        for (String ext : fontExtensions) {
            if (ext.equals(extension)) {
                return true;
            }
        }

        return false;
    }


    /**
     * loadFontsFromDir compares absolute file paths against this set, so an entry only takes
     * effect if it is an absolute path.
     */
    public static boolean isLoading(String fontPath) {
        synchronized (FontManager.loadingPaths) {
            return FontManager.loadingPaths.contains(fontPath);
        }
    }

    public static void saveFontPaths() {
        if (!pathsDirty) {
            return;
        }
        // Serialization and the settings write run off the calling thread; the set is locked only
        // while it is serialized.
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                byte[] pathsData = null;
                synchronized (FontManager.getLoadingPaths()) {
                    //序列化后保存到设置中
                    pathsData = ObjectSerializer.serialize(FontManager.getLoadingPaths());
                }
                // A null or empty result writes nothing, so any value stored earlier stays as it
                // is.
                if (pathsData != null && pathsData.length > 0) {
                    AppSetting.getInstance().setBytes("k_invalidfontpaths_1", pathsData);
                }
            }
        });
    }


}
