/*
 * Carries a package name and a widget flag between Android components as a Parcelable.
 * writeToParcel and CREATOR must use the same field order, packetName then appwidgetFlag, or the
 * two values arrive swapped.
 */
package com.elrirel.data;

import android.os.Parcel;
import android.os.Parcelable;

public class AppWidgetData implements Parcelable {
    private String packetName;
    private String appwidgetFlag;

    public String getPacketName() {
        return packetName;
    }

    public void setPacketName(String packetName) {
        this.packetName = packetName;
    }

    public String getAppwidgetFlag() {
        return appwidgetFlag;
    }

    public void setAppwidgetFlag(String appwidgetFlag) {
        this.appwidgetFlag = appwidgetFlag;
    }

    /**
     * Rebuilds an instance by reading the two strings in the order writeToParcel wrote them; null
     * strings come back as null.
     */
    public static final Creator<AppWidgetData> CREATOR = new Creator<AppWidgetData>() {
        @Override
        public AppWidgetData createFromParcel(Parcel source) {
            AppWidgetData widgetData = new AppWidgetData();
            widgetData.packetName = source.readString();
            widgetData.appwidgetFlag = source.readString();
            return widgetData;
        }

        @Override
        public AppWidgetData[] newArray(int size) {
            return new AppWidgetData[size];
        }
    };

    /**
     * Zero because the parcel holds only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packetName);
        dest.writeString(appwidgetFlag);
    }
}
