/*
 * Carries highway values across a Parcel, including one Integer list and a list of
 * NaviHUDHighwayListData entries. The Integer list goes through Java serialization, while the
 * entry list uses typed-list calls that delegate to NaviHUDHighwayListData.CREATOR and its
 * writeToParcel. The reads in the constructor mirror writeToParcel step for step.
 */
package com.pritabex.smarthud;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class NaviHUDHighwayData implements Parcelable {

    /**
     * Nothing here ties this count to hipassInfo's size; each is set and sent on its own.
     */
    private int hipassCount;
    
    private ArrayList<Integer> hipassInfo;
    
    private byte isHighway;
    
    private int isShowHighway;
    
    private ArrayList<NaviHUDHighwayListData> highwayList;
    
    /**
     * The cast from readSerializable is unchecked because serialization does not keep the generic
     * type. A non-ArrayList object fails at the cast with ClassCastException, while wrong element
     * types surface only when elements are read.
     */
    @SuppressWarnings("unchecked")
    public NaviHUDHighwayData(Parcel in) {
        hipassCount = in.readInt();
        hipassInfo = (ArrayList<Integer>) in.readSerializable();
        isHighway = in.readByte();
        isShowHighway = in.readInt();
        // createTypedArrayList returns null when writeTypedList was given a null list, so
        // highwayList may be null after a round trip.
        highwayList = in.createTypedArrayList(NaviHUDHighwayListData.CREATOR);
    }

    public NaviHUDHighwayData() {

    }

    public static final Creator<NaviHUDHighwayData> CREATOR = new Creator<NaviHUDHighwayData>() {

        @Override
        public NaviHUDHighwayData createFromParcel(Parcel in) {
            return new NaviHUDHighwayData(in);
        }

        @Override
        public NaviHUDHighwayData[] newArray(int size) {
            return new NaviHUDHighwayData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hipassCount);
        dest.writeSerializable(hipassInfo);
        dest.writeByte(isHighway);
        dest.writeInt(isShowHighway);
        dest.writeTypedList(highwayList);
    }

    public int getHipassCount() {
        return hipassCount;
    }

    public void setHipassCount(int hipassCount) {
        this.hipassCount = hipassCount;
    }

    public ArrayList<Integer> getHipassInfo() {
        return hipassInfo;
    }

    public void setHipassInfo(ArrayList<Integer> hipassInfo) {
        this.hipassInfo = hipassInfo;
    }

    public byte getIsHighway() {
        return isHighway;
    }

    public void setIsHighway(byte isHighway) {
        this.isHighway = isHighway;
    }

    public int getIsShowHighway() {
        return isShowHighway;
    }

    public void setIsShowHighway(int isShowHighway) {
        this.isShowHighway = isShowHighway;
    }

    public ArrayList<NaviHUDHighwayListData> getHighwayList() {
        return highwayList;
    }

    public void setHighwayList(ArrayList<NaviHUDHighwayListData> highwayList) {
        this.highwayList = highwayList;
    }

}
