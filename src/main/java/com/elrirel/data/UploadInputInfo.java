/*
 * Serializable upload description: the file's md5, type and extension, plus a resource id that the
 * three-argument constructor leaves null.
 */
package com.elrirel.data;

import java.io.Serializable;

public class UploadInputInfo implements Serializable {
    public String md5;
    public String fileType;
    public String ext;
    public String resId;

    public UploadInputInfo(){

    }
    public UploadInputInfo(String md5, String fileType, String ext) {
        this.md5 = md5;
        this.fileType = fileType;
        this.ext = ext;
    }
}
