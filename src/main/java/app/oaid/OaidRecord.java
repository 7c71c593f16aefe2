/*
 * Holds one package's OAID query outcome: a result code, the OAID string and an expiry time in
 * epoch milliseconds.
 */
package app.oaid;

/**
 * 用于记录app获取的OAID。
 */

public class OaidRecord {
    public String packageName;
    public int resultCode;
    public long expiryTime;
    public String oaid;

    public OaidRecord(String packageName) {
        this.packageName = packageName;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public boolean isValid() {
        // Valid only while the expiry lies strictly in the future, so a new record or one after
        // resetExpiry, with expiryTime 0, is never valid.
        return expiryTime > System.currentTimeMillis();
    }

    public void resetExpiry() {
        this.expiryTime = 0;
    }
}
