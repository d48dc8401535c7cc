/*
 * Holds two groups of values across an Android Parcel. The first group is headed by the isSafe
 * byte and holds a code, a position, a distance, an id and a speed limit. The second is headed by
 * the isBlock byte and holds a distance, two speeds, a time, a type and an end position. Every
 * field is primitive, so writeToParcel and the Parcel constructor use only byte, int and double
 * calls. The fifteen calls must stay in the same order on both sides, since the parcel stores
 * values without names.
 */
package com.pritabex.smarthud;

import android.os.Parcel;
import android.os.Parcelable;

public class NaviHUDSafeData implements Parcelable {

    /**
     * A byte, not a boolean, so any byte value is kept as is.
     */
    private byte isSafe;

    private int safeCode;

    private double safeLon;

    private double safeLat;

    private int safeDistance;

    private int safeId;

    private int safeSpeedLimit;

    /**
     * Nothing here makes the block fields depend on this byte; they are written whether it is zero
     * or not.
     */
    private byte isBlock;

    private int blockDistance;

    private int blockSpeed;

    private int blockAvgSpeed;

    private int blockTime;

    private int blockType;

    private double blockEndLon;

    private double blockEndLat;

    /**
     * Order matters most here because many neighbouring fields share a type. Swapping the reads of
     * blockSpeed and blockAvgSpeed, for example, still compiles and runs but silently exchanges
     * the two values.
     */
    public NaviHUDSafeData(Parcel in) {
        isSafe = in.readByte();
        safeCode = in.readInt();
        safeLon = in.readDouble();
        safeLat = in.readDouble();
        safeDistance = in.readInt();
        safeId = in.readInt();
        safeSpeedLimit = in.readInt();
        isBlock = in.readByte();
        blockDistance = in.readInt();
        blockSpeed = in.readInt();
        blockAvgSpeed = in.readInt();
        blockTime = in.readInt();
        blockType = in.readInt();
        // blockEndLon comes before blockEndLat, which matches the safeLon-then-safeLat order above
        // and the write order below.
        blockEndLon = in.readDouble();
        blockEndLat = in.readDouble();
    }

    /**
     * Every number starts at zero until the setters run.
     */
    public NaviHUDSafeData() {
    }

    /**
     * NaviHUDData's readParcelable reaches this CREATOR to rebuild the safe-data part of a
     * combined snapshot.
     */
    public static final Creator<NaviHUDSafeData> CREATOR = new Creator<NaviHUDSafeData>() {

        @Override
        public NaviHUDSafeData createFromParcel(Parcel in) {
            return new NaviHUDSafeData(in);
        }

        @Override
        public NaviHUDSafeData[] newArray(int size) {
            return new NaviHUDSafeData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(isSafe);
        dest.writeInt(safeCode);
        dest.writeDouble(safeLon);
        dest.writeDouble(safeLat);
        dest.writeInt(safeDistance);
        dest.writeInt(safeId);
        dest.writeInt(safeSpeedLimit);
        dest.writeByte(isBlock);
        dest.writeInt(blockDistance);
        dest.writeInt(blockSpeed);
        dest.writeInt(blockAvgSpeed);
        dest.writeInt(blockTime);
        dest.writeInt(blockType);
        dest.writeDouble(blockEndLon);
        dest.writeDouble(blockEndLat);
    }

    public byte getIsSafe() {
        return isSafe;
    }

    public void setIsSafe(byte isSafe) {
        this.isSafe = isSafe;
    }

    public int getSafeCode() {
        return safeCode;
    }

    public void setSafeCode(int safeCode) {
        this.safeCode = safeCode;
    }

    public double getSafeLon() {
        return safeLon;
    }

    public void setSafeLon(double safeLon) {
        this.safeLon = safeLon;
    }

    public double getSafeLat() {
        return safeLat;
    }

    public void setSafeLat(double safeLat) {
        this.safeLat = safeLat;
    }

    public int getSafeDistance() {
        return safeDistance;
    }

    public void setSafeDistance(int safeDistance) {
        this.safeDistance = safeDistance;
    }

    public int getSafeId() {
        return safeId;
    }

    public void setSafeId(int safeId) {
        this.safeId = safeId;
    }

    public int getSafeSpeedLimit() {
        return safeSpeedLimit;
    }

    public void setSafeSpeedLimit(int safeSpeedLimit) {
        this.safeSpeedLimit = safeSpeedLimit;
    }

    public byte getIsBlock() {
        return isBlock;
    }

    public void setIsBlock(byte isBlock) {
        this.isBlock = isBlock;
    }

    public int getBlockDistance() {
        return blockDistance;
    }

    public void setBlockDistance(int blockDistance) {
        this.blockDistance = blockDistance;
    }

    public int getBlockSpeed() {
        return blockSpeed;
    }

    public void setBlockSpeed(int blockSpeed) {
        this.blockSpeed = blockSpeed;
    }

    public int getBlockAvgSpeed() {
        return blockAvgSpeed;
    }

    public void setBlockAvgSpeed(int blockAvgSpeed) {
        this.blockAvgSpeed = blockAvgSpeed;
    }

    public int getBlockTime() {
        return blockTime;
    }

    public void setBlockTime(int blockTime) {
        this.blockTime = blockTime;
    }

    public int getBlockType() {
        return blockType;
    }

    public void setBlockType(int blockType) {
        this.blockType = blockType;
    }

    public double getBlockEndLon() {
        return blockEndLon;
    }

    public void setBlockEndLon(double blockEndLon) {
        this.blockEndLon = blockEndLon;
    }

    public double getBlockEndLat() {
        return blockEndLat;
    }

    public void setBlockEndLat(double blockEndLat) {
        this.blockEndLat = blockEndLat;
    }

}
