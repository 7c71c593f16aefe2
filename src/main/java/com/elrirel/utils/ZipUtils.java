/*
 * Wraps zip4j to build zip archives from files or folders and to extract them. On the write side,
 * compressFiles does the work: resolveZipPath picks the archive path, creating its folder if
 * needed. Sources are then added with DEFLATE at the fast level and optional standard ZIP
 * encryption. On the read side, extractZipFile checks every entry with ensureEntriesInside before
 * anything is written, then extracts and lists the files. Most remaining methods forward unchanged
 * to these; unzipFiles over a list loops the extraction.
 */
package com.elrirel.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.text.Charsets;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import app.util2.AppLogger;
import app.util2.ListUtils;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class ZipUtils {
    
    /**
     * An empty toDir puts the zip beside the source: folder /a/pics gives /a/pics.zip, and file
     * /a/photo.png gives /a/photo.zip. A toDir ending in the separator is treated as a folder, and
     * the zip is named after the source. Any other toDir is taken as the full zip path; in both
     * non-empty cases the folder is created first.
     */
    public static String resolveZipPath(File src,String toDir){
        if (TextUtils.isEmpty(toDir)) {
            if (src.isDirectory())
                return src.getParent()+File.separator+src.getName()+".zip";
            else{
                // A file name with no dot is used whole as the zip name.
                String name = src.getName().lastIndexOf(".") < 0 ? src.getName() : src.getName().substring(0,src.getName().lastIndexOf("."));
                return src.getParent()+File.separator+name+".zip";
            }
        }else {
            //输入一个路径，这路路径可以是文件路径，也可以是文件夹路径，如果不存在可以自动创建
            ensureDirExists(toDir);
            if(toDir.endsWith(File.separator)){
                // Only the last extension is stripped, and folders keep their whole name: file
                // a.tar.gz gives a.tar.zip, and folder v1.2 gives v1.2.zip.
                return toDir + (src.isDirectory() || src.getName().lastIndexOf(".") < 0 ? src.getName() : src.getName().substring(0, src.getName().lastIndexOf(".")))+".zip";
            }else{
                return toDir;
            }
        }
    }

    public static void ensureDirExists(String toDir) {
        File file = null;
        String dirSeparator = File.separator;
        // A path ending in the separator is itself the folder; otherwise the part before the last
        // separator is, e.g. /x/y/out.zip creates /x/y.
        if (toDir.endsWith(dirSeparator)) {
            file = new File(toDir);
        } else {
            // A bare file name with no separator lies in the current folder.
            toDir = toDir.lastIndexOf(dirSeparator) < 0 ? "." : toDir.substring(0,toDir.lastIndexOf(dirSeparator));
            file = new File(toDir);
        }
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 解压到指定目录
     *
     * @param srcZip
     * @param descDir
     * @return 解压后的文件数组
     */
    public static File[] extractZipFile(File srcZip, String descDir, String password) throws ZipException {
        List<FileHeader> files = null;
        ZipFile zipFile = new ZipFile(srcZip);
        // Entry names are decoded as UTF-8, matching the charset compressFiles uses when writing
        // them.
        zipFile.setCharset(Charsets.UTF_8);
        File destFolder = new File(descDir);
        //如果是目录 必须保证其是存在的。
        if(destFolder.isDirectory()&&!destFolder.exists()){
            destFolder.mkdir();
        }
        files = zipFile.getFileHeaders();
        // Runs before extractAll and before the password is set, so an entry that would land
        // outside destFolder stops the call before anything is extracted.
        ensureEntriesInside(destFolder, files);
        // The password is read only for encrypted archives, where it must be non-null; plain
        // archives ignore it.
        if(zipFile.isEncrypted()) zipFile.setPassword(password.toCharArray());
        zipFile.extractAll(descDir);
        File[] resultFiles = null;
        List<File> list = new ArrayList<>();
        // Built from the headers rather than by listing the folder, so the result holds exactly
        // this archive's file entries, with folder entries left out.
        for (FileHeader file : files) {
            if(!file.isDirectory()) {
                File f = new File(destFolder, file.getFileName());
                list.add(f);
            }
        }
        resultFiles = new File[list.size()];
        list.toArray(resultFiles);
        return resultFiles;
    }

    private static void ensureEntriesInside(File destFolder, List<FileHeader> headers) throws ZipException {
        try {
            // Canonical paths resolve .. and symbolic links before the comparison. With base
            // /data/out, entry ../x resolves to /data/x and fails. Adding the separator to the
            // prefix also rejects /data/outer/x, which a bare startsWith(base) would accept.
            String base = destFolder.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            for (FileHeader header : headers) {
                String target = new File(base, header.getFileName()).getCanonicalPath();
                if (!target.equals(base) && !target.startsWith(prefix)) {
                    throw new InvalidZipFileException("entry outside target folder: " + header.getFileName());
                }
            }
        } catch (InvalidZipFileException e) {
            // Caught first so this specific type reaches the caller unchanged rather than being
            // rewrapped by the IOException branch, which covers getCanonicalPath failures.
            throw e;
        } catch (IOException e) {
            throw new ZipException(e.getMessage());
        }
    }

    /**
     * 解压zip文件到指定目录
     *
     * @param zipPath
     * @param descDir
     * @param password
     */
    public static File[] extractZipPath(String zipPath, String descDir, String password) throws ZipException {
        return extractZipFile(new File(zipPath), descDir, password);
    }

    /**
     * 压缩文件或文件夹（包含子文件夹）
     *
     * @param srcPath
     * @param desPath
     */
    public static String compressPath(String srcPath, String desPath, String charset) {
        return ZipUtils.compressPathWithOptions(srcPath, desPath, true, charset);
    }

    /**
     * 
     * @param srcPath 文件或文件夹
     * @param desPath
     * @param recureSub
     */
    public static String compressPathWithOptions(String srcPath, String desPath, boolean recureSub, String charset) {
        return compressFiles(ListUtils.listOf(srcPath),desPath,recureSub,charset);
    }

    public static String compressFiles(List<String> srcPathes, String desPath, boolean recureSub, String charset) {
        // At least one source is required, and the archive is named after the first source only,
        // e.g. [/a/img, /a/n.txt] with an empty desPath writes /a/img.zip.
        if(srcPathes.size() < 1){
            throw new IllegalArgumentException("src size < 1");
        }
        String zipPath = resolveZipPath(new File(srcPathes.get(0)), desPath);
        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);//设置压缩方式
        zipParameters.setCompressionLevel(CompressionLevel.FAST);//压缩级别

        // A non-empty charset argument turns on ZIP_STANDARD encryption and is also set as the
        // archive password; an empty or null one means no encryption.
        boolean posdEmpty = TextUtils.isEmpty(charset);
        if (!posdEmpty) {
            zipParameters.setEncryptFiles(true);//启用加密
            zipParameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        }
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipPath);
            //使用UTF-8编码文件名
            zipFile.setCharset(Charsets.UTF_8);
            if(!posdEmpty) zipFile.setPassword(charset.toCharArray());
            for (String src:srcPathes) {
                File file = new File(src);
                // Folders are added recursively when recureSub is set; otherwise only their direct
                // children go to addFiles. Anything that is not a folder is added as a single
                // file.
                if (file.isDirectory()) {
                    if (recureSub) {
                        //压缩文件夹及其子文件夹中的内容
                        zipFile.addFolder(file, zipParameters);
                    } else {
                        //只压缩文件夹中的内容，不包含子文件夹
                        File[] fs = file.listFiles();
                        List<File> arrFiles = new ArrayList<>();
                        Collections.addAll(arrFiles, fs);
                        zipFile.addFiles(arrFiles, zipParameters);
                        // Moves on to the later sources in the list.
                        continue;
                    }
                } else {
                    zipFile.addFile(file, zipParameters);
                }
            }
            return zipPath;
        } catch (ZipException e) {
            // A zip4j failure is logged and gives null, so callers must check the result before
            // using it.
            AppLogger.error("zip", e);
            return null;
        }
    }

    /**
     * Raised by ensureEntriesInside; because it is a ZipException subclass, callers can tell an
     * out-of-folder entry apart from other archive errors by its type.
     */
    public static class InvalidZipFileException extends ZipException {

        public InvalidZipFileException(String e) {
            super(e);
        }
    }

    // The names that callers use for the calls above; the last argument is the password.

    public static String zip(String srcPath, String desPath, String password) {
        return compressPath(srcPath, desPath, password);
    }

    public static String zip(String srcPath, String desPath, boolean recureSub, String password) {
        return compressPathWithOptions(srcPath, desPath, recureSub, password);
    }

    public static String zipWithPassword(String srcPath, String desPath, String password) {
        return compressPath(srcPath, desPath, password);
    }

    public static String compress(String srcPath, String desPath, String password) {
        return compressPath(srcPath, desPath, password);
    }

    public static String compressDir(String srcPath, String desPath, boolean recureSub, String password) {
        return compressPathWithOptions(srcPath, desPath, recureSub, password);
    }

    public static String zipFolder(String srcPath, String desPath, boolean recureSub, String password) {
        return compressPathWithOptions(srcPath, desPath, recureSub, password);
    }

    public static String zipFiles(List<String> srcPathes, String desPath, boolean recureSub, String password) {
        return compressFiles(srcPathes, desPath, recureSub, password);
    }

    public static String zipDirs(List<String> srcPathes, String desPath, boolean recureSub, String password) {
        return compressFiles(srcPathes, desPath, recureSub, password);
    }

    public static File[] unzip(String zipPath, String descDir, String password) throws ZipException {
        return extractZipPath(zipPath, descDir, password);
    }

    public static File[] unzipFile(String zipPath, String descDir, String password) throws ZipException {
        return extractZipPath(zipPath, descDir, password);
    }

    public static File[] unzipToDir(String zipPath, String descDir, String password) throws ZipException {
        return extractZipPath(zipPath, descDir, password);
    }

    public static File[] extract(String zipPath, String descDir, String password) throws ZipException {
        return extractZipPath(zipPath, descDir, password);
    }

    public static File[] unzipFiles(String zipPath, String descDir, String password) throws ZipException {
        return extractZipPath(zipPath, descDir, password);
    }

    /**
     * Extracts several archives into one folder and gives all the files written. With
     * failOnError, one archive that fails gives null; otherwise it is skipped.
     */
    public static List<File> unzipFiles(List<String> zipPaths, String descDir, boolean failOnError, String password) {
        // Every archive extracts into the same descDir, and results are appended in list order, so
        // a file name present in two archives appears twice in the list.
        List<File> result = new ArrayList<>();
        for (String zipPath : zipPaths) {
            try {
                Collections.addAll(result, extractZipPath(zipPath, descDir, password));
            } catch (ZipException e) {
                AppLogger.error("zip", e);
                // With failOnError the partial list is discarded, though files already extracted
                // stay on disk; otherwise the failing archive simply adds nothing.
                if (failOnError) {
                    return null;
                }
            }
        }
        return result;
    }
}
