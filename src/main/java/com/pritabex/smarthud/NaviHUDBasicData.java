/*
 * Holds one snapshot of route and position values as plain fields and moves it across an Android
 * Parcel. writeToParcel writes the fourteen fields in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order, so the two lists must be edited
 * together. The no-argument constructor and the setters build an instance to send, and the getters
 * read one that was received. No field is checked or derived; each value passes through unchanged.
 */
package com.pritabex.smarthud;

import android.os.Parcel;
import android.os.Parcelable;

public class NaviHUDBasicData implements Parcelable {

    private int naviDisplayStatus;

    private int naviStatus;
    
    private int gpsMode;
    
    /**
     * Kept as a byte rather than a boolean and sent with writeByte, so any of the 256 byte values
     * survives the round trip, not just 0 and 1; isGps below behaves the same way.
     */
    private byte isNight;
    
    private byte isGps;
    
    private double posLon;
    
    private double posLat;
    
    private int posSpeed;
    
    private int posZoom;
    
    private int posRoadSpeedLimit;
    
    private String posRoadName;
    
    private String nextRoadName;
    
    private int totalDistance;
    
    /**
     * The only long field, so it must be read with readLong; reading it as an int would take only
     * four of its eight bytes.
     */
    private long totalTime;
    
    /**
     * Reads fields strictly in the order writeToParcel wrote them. A Parcel carries no field
     * names, so a swapped or missing read silently puts bytes into the wrong field instead of
     * failing.
     */
    public NaviHUDBasicData(Parcel in) {
        naviDisplayStatus = in.readInt();
        naviStatus = in.readInt();
        gpsMode = in.readInt();
        isNight = in.readByte();
        isGps = in.readByte();
        posLon = in.readDouble();
        posLat = in.readDouble();
        posSpeed = in.readInt();
        posZoom = in.readInt();
        posRoadSpeedLimit = in.readInt();
        // readString returns null when writeString was given null, so both road names may be null
        // after a round trip.
        posRoadName = in.readString();
        nextRoadName = in.readString();
        totalDistance = in.readInt();
        totalTime = in.readLong();
    }

    /**
     * Leaves every number at zero and both strings null until the setters fill them.
     */
    public NaviHUDBasicData() {

    }

    /**
     * A Parcelable class must expose a public static CREATOR; Android calls createFromParcel to
     * rebuild an instance and newArray to size arrays of this type.
     */
    public static final Creator<NaviHUDBasicData> CREATOR = new Creator<NaviHUDBasicData>() {

        @Override
        public NaviHUDBasicData createFromParcel(Parcel in) {
            return new NaviHUDBasicData(in);
        }

        @Override
        public NaviHUDBasicData[] newArray(int size) {
            return new NaviHUDBasicData[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero tells Android that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(naviDisplayStatus);
        dest.writeInt(naviStatus);
        dest.writeInt(gpsMode);
        dest.writeByte(isNight);
        dest.writeByte(isGps);
        dest.writeDouble(posLon);
        dest.writeDouble(posLat);
        dest.writeInt(posSpeed);
        dest.writeInt(posZoom);
        dest.writeInt(posRoadSpeedLimit);
        dest.writeString(posRoadName);
        dest.writeString(nextRoadName);
        dest.writeInt(totalDistance);
        dest.writeLong(totalTime);
    }

    public int getNaviDisplayStatus() {
        return naviDisplayStatus;
    }

    public void setNaviDisplayStatus(int naviDisplayStatus) {
        this.naviDisplayStatus = naviDisplayStatus;
    }

    public int getNaviStatus() {
        return naviStatus;
    }

    public void setNaviStatus(int naviStatus) {
        this.naviStatus = naviStatus;
    }

    public int getGpsMode() {
        return gpsMode;
    }

    public void setGpsMode(int gpsMode) {
        this.gpsMode = gpsMode;
    }

    public byte getIsNight() {
        return isNight;
    }

    public void setIsNight(byte isNight) {
        this.isNight = isNight;
    }

    public byte getIsGps() {
        return isGps;
    }

    public void setIsGps(byte isGps) {
        this.isGps = isGps;
    }

    public double getPosLon() {
        return posLon;
    }

    public void setPosLon(double posLon) {
        this.posLon = posLon;
    }

    public double getPosLat() {
        return posLat;
    }

    public void setPosLat(double posLat) {
        this.posLat = posLat;
    }

    public int getPosSpeed() {
        return posSpeed;
    }

    public void setPosSpeed(int posSpeed) {
        this.posSpeed = posSpeed;
    }

    public int getPosZoom() {
        return posZoom;
    }

    public void setPosZoom(int posZoom) {
        this.posZoom = posZoom;
    }

    public int getPosRoadSpeedLimit() {
        return posRoadSpeedLimit;
    }

    public void setPosRoadSpeedLimit(int posRoadSpeedLimit) {
        this.posRoadSpeedLimit = posRoadSpeedLimit;
    }

    public String getPosRoadName() {
        return posRoadName;
    }

    public void setPosRoadName(String posRoadName) {
        this.posRoadName = posRoadName;
    }

    public String getNextRoadName() {
        return nextRoadName;
    }

    public void setNextRoadName(String nextRoadName) {
        this.nextRoadName = nextRoadName;
    }

    public int getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(int totalDistance) {
        this.totalDistance = totalDistance;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

}
