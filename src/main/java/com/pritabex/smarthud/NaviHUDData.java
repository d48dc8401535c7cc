/*
 * Bundles six navigation sub-records into one Parcelable so they travel in a single parcel.
 * writeToParcel hands each sub-record to writeParcelable in a fixed order, and the Parcel
 * constructor rebuilds them with readParcelable in that same order, using each class's own
 * CREATOR. Callers assemble an instance with the setters and read its parts back with the getters.
 */
package com.pritabex.smarthud;

import android.os.Parcel;
import android.os.Parcelable;

public class NaviHUDData implements Parcelable {

    private NaviHUDBasicData basicData;
    
    /**
     * currentTbt and nextTbt share one type and differ only by their position in the parcel.
     * Swapping their read order would exchange the two values without raising any error.
     */
    private NaviHUDTbtData currentTbt;
    
    private NaviHUDTbtData nextTbt;
    
    private NaviHUDSafeData safeData;
    
    private NaviHUDLaneData laneData;
    
    private NaviHUDHighwayData highwayData;
    
    /**
     * Each class loader lets readParcelable find the class whose name writeParcelable stored ahead
     * of the data. A sub-record written as null comes back as null, so any getter may return null.
     */
    public NaviHUDData(Parcel in) {
        basicData = in.readParcelable(NaviHUDBasicData.class.getClassLoader());
        currentTbt = in.readParcelable(NaviHUDTbtData.class.getClassLoader());
        nextTbt = in.readParcelable(NaviHUDTbtData.class.getClassLoader());
        safeData = in.readParcelable(NaviHUDSafeData.class.getClassLoader());
        laneData = in.readParcelable(NaviHUDLaneData.class.getClassLoader());
        highwayData = in.readParcelable(NaviHUDHighwayData.class.getClassLoader());
    }

    public NaviHUDData() {

    }

    public static final Creator<NaviHUDData> CREATOR = new Creator<NaviHUDData>() {

        @Override
        public NaviHUDData createFromParcel(Parcel in) {
            return new NaviHUDData(in);
        }

        @Override
        public NaviHUDData[] newArray(int size) {
            return new NaviHUDData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags is passed down so each sub-record's writeToParcel sees the same write flags as
        // this container.
        dest.writeParcelable(basicData, flags);
        dest.writeParcelable(currentTbt, flags);
        dest.writeParcelable(nextTbt, flags);
        dest.writeParcelable(safeData, flags);
        dest.writeParcelable(laneData, flags);
        dest.writeParcelable(highwayData, flags);
    }

    public NaviHUDBasicData getBasicData() {
        return basicData;
    }

    public void setBasicData(NaviHUDBasicData basicData) {
        this.basicData = basicData;
    }

    public NaviHUDTbtData getCurrentTbt() {
        return currentTbt;
    }

    public void setCurrentTbt(NaviHUDTbtData currentTbt) {
        this.currentTbt = currentTbt;
    }

    public NaviHUDTbtData getNextTbt() {
        return nextTbt;
    }

    public void setNextTbt(NaviHUDTbtData nextTbt) {
        this.nextTbt = nextTbt;
    }

    public NaviHUDSafeData getSafeData() {
        return safeData;
    }

    public void setSafeData(NaviHUDSafeData safeData) {
        this.safeData = safeData;
    }

    public NaviHUDLaneData getLaneData() {
        return laneData;
    }

    public void setLaneData(NaviHUDLaneData laneData) {
        this.laneData = laneData;
    }

    public NaviHUDHighwayData getHighwayData() {
        return highwayData;
    }

    public void setHighwayData(NaviHUDHighwayData highwayData) {
        this.highwayData = highwayData;
    }
    
}
