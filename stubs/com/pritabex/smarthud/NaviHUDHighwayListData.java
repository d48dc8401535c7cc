// Stand-in for the navigation app's NaviHUDHighwayListData parcel class (not served by any registry).
package com.pritabex.smarthud;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable for one entry of the highway list (an interchange, rest area or toll gate ahead).
 * The constructor and writeToParcel must keep the same order: int, String, int.
 */
public class NaviHUDHighwayListData implements Parcelable {

    private int type;

    private String name;

    private int distance;

    public NaviHUDHighwayListData(Parcel in) {
        type = in.readInt();
        name = in.readString();
        distance = in.readInt();
    }

    public NaviHUDHighwayListData() {

    }

    public static final Creator<NaviHUDHighwayListData> CREATOR = new Creator<NaviHUDHighwayListData>() {

        @Override
        public NaviHUDHighwayListData createFromParcel(Parcel in) {
            return new NaviHUDHighwayListData(in);
        }

        @Override
        public NaviHUDHighwayListData[] newArray(int size) {
            return new NaviHUDHighwayListData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeInt(distance);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

}
