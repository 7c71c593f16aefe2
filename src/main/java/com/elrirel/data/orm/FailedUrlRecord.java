/*
 * Keeps a record of URLs that failed to load, with the time and kind of the last failure for each
 * one. updateFailedCount records a failure by loading or creating the row and saving it, then
 * keeps the saved object in an in-memory map. clearExpiredData removes old records, and fromStatus
 * turns a network status into the failure type to record.
 */
package com.elrirel.data.orm;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.Model;
import com.elrirel.data.eUrlFailedType;
import com.elrirel.network.HttpManage;

import app.util2.AppLogger;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

@Table(name = "FailedUrlRecords")
public class FailedUrlRecord extends Model {

    static final String TAG = "FailedUrlRecord";
    /**
     * url is unique but has no REPLACE action, so new rows for a URL are created only after
     * loadByUrl finds none.
     */
    @Column(name = "url", unique = true, index = true)
    public String url;
    @Column(name = "lastFailedTime")
    public Date lastFailedTime;
    /**
     * Holds the ordinal of an eUrlFailedType, so reordering that enum's constants changes what the
     * stored values mean.
     */
    @Column(name = "lastError")
    public int lastError;

    /**
     * lockUpdate serializes the load-then-save in updateFailedCount, so two threads in this
     * process cannot both find no row and both insert the same url.
     */
    static Object lockUpdate = new Object();
    static HashSet<String> mRightUrl = new HashSet<>();
    static HashMap<String, FailedUrlRecord> mErrorUrl2Stamp = new HashMap<>();


    public FailedUrlRecord() {
        super();
        lastFailedTime = new Date();
    }

    public static boolean isErrorUrl(String url) {
        return false;
    }

    /**
     * An Ok result records nothing. Any other type removes the URL from mRightUrl, saves the
     * failure under lockUpdate, and then caches the saved record. Exceptions are logged and
     * swallowed, so callers never see a failure here.
     */
    public static void updateFailedCount(String url, eUrlFailedType failedType) {
        try {
            if (failedType != eUrlFailedType.Ok) {
                synchronized (mRightUrl) {
                    mRightUrl.remove(url);
                }

                FailedUrlRecord savedCopy = null;
                synchronized (lockUpdate) {
                    FailedUrlRecord result = loadByUrl(url);
                    if (result == null) {
                        // A new record gets lastFailedTime from the constructor, so only the error
                        // type needs setting.
                        result = new FailedUrlRecord();
                        result.url = url;
                        result.lastError = failedType.ordinal();
                    } else {
                        result.lastFailedTime = new Date();
                        result.lastError = failedType.ordinal();
                    }

                    result.save();
                    savedCopy = result;
                }

                synchronized (mErrorUrl2Stamp){
                    mErrorUrl2Stamp.put(url, savedCopy);
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, e);
        }
    }

    public static FailedUrlRecord loadByUrl(String url) {
        return new Select().from(FailedUrlRecord.class).where("url=?", url).executeSingle();
    }

    /**
     * The cutoff is now minus 604,800,000 ms; that product still fits in an int, so computing it
     * in int arithmetic does not overflow.
     */
    public static void clearExpiredData() {
         try {
           // removes records whose last failure is older than seven days
           new Delete().from(FailedUrlRecord.class).where("lastFailedTime < ?" , new Date(new Date().getTime() - (7*24*60*60*1000))).execute();
         }catch (Exception e){
             AppLogger.error(TAG, e);
         }

    }

    /**
     * NetworkOff maps to Ok, so updateFailedCount records nothing when the device is offline.
     * ServerTimeout and InternalError both become Timeout, and any status not listed becomes
     * LoadFailed. A null status throws, since switching on a null enum throws.
     */
    public static eUrlFailedType fromStatus(HttpManage.eTYNetworkStatus status) {
        switch (status){
            case NotFound:
                return eUrlFailedType.NotFound;
            case NeedLogin:
                return eUrlFailedType.NotAuthorized;
            case ServerTimeout:
            case InternalError:
                return eUrlFailedType.Timeout;
            case NetworkOff:
                return eUrlFailedType.Ok;
        }

        return eUrlFailedType.LoadFailed;
    }
}
