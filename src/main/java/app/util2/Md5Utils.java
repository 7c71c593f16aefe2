/*
 * Computes MD5 digests of strings, byte arrays, whole or capped file prefixes, and sorted groups
 * of files, each as uppercase hex through toHexString. File hashing flows from fileMd5ForPath,
 * which obtains a byte count and can cap it at 10 MiB, into computeFileMd5, which streams that
 * many bytes into the digest. md5OfFiles hashes each file that way and then hashes the joined hex
 * strings with md5OfString. Most failures are logged and returned as null, but md5OfBytes lets
 * NoSuchAlgorithmException propagate. The methods at the end are alternate names that forward
 * unchanged.
 */
package app.util2;

import android.text.TextUtils;

import com.elrirel.utils.FileUtils;

import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * 工具类，md5
 */

public class Md5Utils {
    /**
     * A new random UUID each call gives a different 32-character hex value; generateRandomUuidMd5
     * does the same.
     */
    public static String generateUuidMd5() {
        return md5OfString(UUID.randomUUID().toString());
    }

    static public String computeFileMd5(String filepath, long filesize) {
        // Sizes of zero or less return null.
        long filesize2 = filesize;
        if (filesize2 <= 0) {
            return null;
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // The buffer never exceeds 4096 bytes and shrinks for small files, so a 100-byte size
            // allocates only 100 bytes.
            int bufferSize = (int) Math.min(filesize2, 4096);
            byte[] buffer = new byte[bufferSize];

            boolean hasData = false;
            //读取内容计算md5
            try (FileInputStream inputStream = new FileInputStream(filepath);) {
                long plen = filesize2;
                // Reads at most filesize bytes in chunks and stops early at end of stream, so a
                // file shorter than the given size hashes only what exists.
                while (plen > 0) {
                    int len = inputStream.read(buffer, 0, (int) Math.min(plen, buffer.length));
                    if (len > 0) {
                        messageDigest.update(buffer, 0, len);
                        plen -= len;
                        hasData = true;
                    } else {
                        break;
                    }
                }
            }

            // Reached when the first read already hit end of stream, for example on an empty file.
            if (!hasData) {
                AppLogger.error("MyMd5", "failed to get md5,because readdata return null for filepath:" + filepath);
                return null;
            }

            byte[] data = messageDigest.digest();
            String md5 = toHexString(data);
            return md5;
        } catch (Exception e) {
            AppLogger.error("MyMd5", e);
            return null;
        }

    }


    public static String fileMd5ForPath(String path, boolean bMax10M) {
        try {
            // This value, capped when requested, is the byte count passed to computeFileMd5, so a
            // result of zero or less makes the hash null.
            long length = FileUtils.getAvailableSize(path);

            //限制大小为10M时，只取文件前10M内容
            long max10M = 10 * 1024 * 1024;
            // With the cap, a 25 MiB file hashes only its first 10485760 bytes, so two files
            // sharing that prefix get the same value.
            if (bMax10M && length > max10M) {
                length = max10M;
            }
            String md5 = computeFileMd5(path, length);
            return md5;
        } catch (Exception e) {
            AppLogger.error("MyMd5", e);
            return null;
        }
    }

    /**
     * 计算一组文件的md5值（计算逻辑：计算文件md5值、拼在一起，然后整体计算MD5值）
     *
     * @param filePathes 文件列表
     * @param bMax10M    true 每个文件，取多大值计算(最大10M)
     * @return md5, null 表示失败
     */
    public static String md5OfFiles(List<String> filePathes, boolean bMax10M) {

        //排序
        Collections.sort(filePathes, new Comparator<String>() {
            // Sorting happens in place on the caller's list, so the combined hash does not depend
            // on input order.
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });


        //计算每个文件的md5值，拼接在一起
        StringBuilder sb = new StringBuilder();
        for (String filePath : filePathes) {
            String md5 = fileMd5ForPath(filePath, bMax10M);
            // A file whose hash fails appends the text "null", which still takes part in the
            // combined hash.
            sb.append(md5);
        }
        //计算整体md5值
        String md5 = md5OfString(sb.toString());

        return md5;
    }

    /**
     * 生成字符串对应的md5值
     *
     * @param str 要计算md5的字符串
     * @return md5，失败时为null
     */
    public static String md5OfString(String str) {
        try {
            // Null or empty input returns null instead of the hash of zero bytes.
            if (TextUtils.isEmpty(str)) {
                return null;
            }
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // Encoded with the platform default charset, so non-ASCII text can hash differently on
            // devices with different defaults.
            messageDigest.update(str.getBytes());
            byte[] data = messageDigest.digest();
            String md5 = toHexString(data);
            return md5;
        } catch (Exception e) {
            AppLogger.error(e);
        }

        return null;
    }

    public static String md5OfBytes(byte[] bytes) throws NoSuchAlgorithmException {
        // Null or empty arrays return null, matching md5OfString.
        if (bytes == null || bytes.length < 1) {
            return null;
        }
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(bytes);
        byte[] data = messageDigest.digest();
        String md5 = toHexString(data);
        return md5;
    }

    /**
     * 生成一个随机的uuid，再生成对应的md5
     *
     * @return
     */
    public static String generateRandomUuidMd5() {
        return md5OfString(UUID.randomUUID().toString());
    }

    public static String toHexString(byte bt[]) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bt.length; ++i) {
            // Two uppercase hex digits per byte: bytes 0x0A and 0xFF give "0AFF", and a 16-byte
            // digest gives 32 characters.
            sb.append(String.format("%02X", bt[i]));
        }

        return sb.toString();
    }

    // The names that callers use for the calls above.

    public static String GenerateRandomId() {
        return generateRandomUuidMd5();
    }

    public static String getFileMd5(String path, boolean bMax10M) {
        return fileMd5ForPath(path, bMax10M);
    }

    public static String getMd5(String path, boolean bMax10M) {
        return fileMd5ForPath(path, bMax10M);
    }

    public static String md5(String path, boolean bMax10M) {
        return fileMd5ForPath(path, bMax10M);
    }

    public static String md5(String str) {
        return md5OfString(str);
    }

    public static String getStringMd5(String str) {
        return md5OfString(str);
    }

    public static String getFilesMd5(List<String> filePathes, boolean bMax10M) {
        return md5OfFiles(filePathes, bMax10M);
    }

    public static String getMD5(byte[] bytes) throws NoSuchAlgorithmException {
        return md5OfBytes(bytes);
    }
}
