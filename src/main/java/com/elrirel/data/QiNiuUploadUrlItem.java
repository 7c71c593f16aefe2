/*
 * Upload grant from the server: a token, the storage URL, its lifetime, the key to save under, an
 * MD5, and whether the content already exists.
 */
package com.elrirel.data;

public class QiNiuUploadUrlItem {
    public String uploadToken;
    public String dataStoreUrl;
    public int expiredTimeByM;//分钟
    public String savedKey;
    public String md5;
    public boolean alreadyExists;
}
