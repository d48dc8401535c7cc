/*
 * Carries lane values across an Android Parcel: a position, a distance, a count and three Integer
 * lists. The lists are sent with writeSerializable and cast back after readSerializable, and the
 * scalar fields use the matching primitive calls. writeToParcel and the Parcel constructor must
 * keep the same eight-step order.
 */
package com.pritabex.smarthud;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class NaviHUDLaneData implements Parcelable {

    private byte isLane;
    
    private double laneLon;
    
    private double laneLat;
    
    private int laneDistance;
    
    /**
     * No code here checks laneCount against the sizes of the three lists that follow; each is
     * stored exactly as set.
     */
    private int laneCount;
    
    /**
     * Declared as ArrayList, which implements Serializable, so it can be passed straight to
     * writeSerializable.
     */
    private ArrayList<Integer> laneTurnInfo;
    
    private ArrayList<Integer> laneEtcInfo;
    
    private ArrayList<Integer> laneAvailable;
    
    /**
     * readSerializable returns a plain Serializable, hence the unchecked casts. A list written as
     * null reads back as null.
     */
    @SuppressWarnings("unchecked")
    public NaviHUDLaneData(Parcel in) {
        isLane = in.readByte();
        laneLon = in.readDouble();
        laneLat = in.readDouble();
        laneDistance = in.readInt();
        laneCount = in.readInt();
        laneTurnInfo = (ArrayList<Integer>) in.readSerializable();
        laneEtcInfo = (ArrayList<Integer>) in.readSerializable();
        laneAvailable = (ArrayList<Integer>) in.readSerializable();
    }

    public NaviHUDLaneData() {

    }

    public static final Creator<NaviHUDLaneData> CREATOR = new Creator<NaviHUDLaneData>() {

        @Override
        public NaviHUDLaneData createFromParcel(Parcel in) {
            return new NaviHUDLaneData(in);
        }

        @Override
        public NaviHUDLaneData[] newArray(int size) {
            return new NaviHUDLaneData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(isLane);
        dest.writeDouble(laneLon);
        dest.writeDouble(laneLat);
        dest.writeInt(laneDistance);
        dest.writeInt(laneCount);
        // Java serialization writes each list together with its class description, so these three
        // calls take more bytes than writing the ints one by one.
        dest.writeSerializable(laneTurnInfo);
        dest.writeSerializable(laneEtcInfo);
        dest.writeSerializable(laneAvailable);
        
    }

    public byte getIsLane() {
        return isLane;
    }

    public void setIsLane(byte isLane) {
        this.isLane = isLane;
    }

    public double getLaneLon() {
        return laneLon;
    }

    public void setLaneLon(double laneLon) {
        this.laneLon = laneLon;
    }

    public double getLaneLat() {
        return laneLat;
    }

    public void setLaneLat(double laneLat) {
        this.laneLat = laneLat;
    }

    public int getLaneDistance() {
        return laneDistance;
    }

    public void setLaneDistance(int laneDistance) {
        this.laneDistance = laneDistance;
    }

    public int getLaneCount() {
        return laneCount;
    }

    public void setLaneCount(int laneCount) {
        this.laneCount = laneCount;
    }

    public ArrayList<Integer> getLaneTurnInfo() {
        return laneTurnInfo;
    }

    public void setLaneTurnInfo(ArrayList<Integer> laneTurnInfo) {
        this.laneTurnInfo = laneTurnInfo;
    }

    public ArrayList<Integer> getLaneEtcInfo() {
        return laneEtcInfo;
    }

    public void setLaneEtcInfo(ArrayList<Integer> laneEtcInfo) {
        this.laneEtcInfo = laneEtcInfo;
    }

    public ArrayList<Integer> getLaneAvailable() {
        return laneAvailable;
    }

    public void setLaneAvailable(ArrayList<Integer> laneAvailable) {
        this.laneAvailable = laneAvailable;
    }

}
