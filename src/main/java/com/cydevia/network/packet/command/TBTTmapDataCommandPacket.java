/*
 * Carries a navigation status snapshot as a command packet. appendPayload writes a fixed-order
 * subset of the fields to a DataOutputStream, and parsePayload reads the same sequence back into
 * the fields, so the two methods must keep identical order and types. The three lane lists have
 * variable length, and each is preceded by an int count that says how many ints follow.
 * Coordinates, most road names, toll fees, gpsMode and several other fields are only held and
 * exposed through accessors; they are never written or read. toString reports exactly the fields
 * that travel in the payload.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

public class TBTTmapDataCommandPacket extends CommandPacket {

    /**
     * Status group: only isConnected, naviDisplayStatus and naviStatus are in the payload, while
     * gpsMode, isNight and isGps exist only in memory.
     */
    private boolean isConnected;
    private int naviDisplayStatus;
    private int naviStatus;
    private int gpsMode;
    private byte isNight;
    private byte isGps;

    /**
     * Position and route totals: only posSpeed, totalDistance and totalTime go on the wire, with
     * totalTime as an 8-byte long. The coordinates, zoom, speed limit and road name stay local.
     */
    private double posLon;
    private double posLat;
    private int posSpeed;
    private int posZoom;
    private int posRoadSpeedLimit;
    private String posRoadName = "";
    private int totalDistance;
    private long totalTime;

    /**
     * Current-turn group: only curTbtDistance, curTbtCode and curTbtName are serialized.
     */
    private double curTbtLon;
    private double curTbtLat;
    private int curTbtDistance;
    private int curTbtTime;
    private int curTbtCode;
    private int curTollFee;
    private String curRoadName = "";
    private String curCrossName = "";
    /**
     * curTbtName is the only string in the payload. It starts as the empty string because writeUTF
     * throws NullPointerException on null.
     */
    private String curTbtName = "";

    /**
     * Next-turn group: only nextTbtDistance and nextTbtCode are serialized; the coordinates, time,
     * toll fee and names are not.
     */
    private double nextTbtLon;
    private double nextTbtLat;
    private int nextTbtDistance;
    private int nextTbtTime;
    private int nextTbtCode;
    private int nextTollFee;
    private String nextRoadName = "";
    private String nextCrossName = "";
    private String nextTbtName = "";

    /**
     * isSafe, safeCode, safeDistance, safeId and safeSpeedLimit are serialized, but safeLon and
     * safeLat are not. laneCount is declared here but is written later, just before the turn list.
     */
    private boolean isSafe;
    private int safeCode;
    private double safeLon;
    private double safeLat;
    private int safeDistance;
    private int safeId;
    private int safeSpeedLimit;
    private int laneCount;

    /**
     * Only isBlock, blockDistance and blockSpeed are serialized; the average speed, time, type and
     * end coordinates stay local.
     */
    private boolean isBlock;
    private int blockDistance;
    private int blockSpeed;
    private int blockAvgSpeed;
    private int blockTime;
    private int blockType;
    private double blockEndLon;
    private double blockEndLat;

    /**
     * Each list pairs with a count: laneTurnInfo with laneCount, laneEtcInfo with laneEtcCount and
     * laneAvailable with laneAvailableCount. The count is written first and read back as the
     * number of ints to consume, so a list's size must equal its count when writing. The lists
     * start empty and are reused across parses rather than replaced.
     */
    private boolean isLane;
    private int laneDistance;
    private ArrayList<Integer> laneTurnInfo = new ArrayList<Integer>();
    private ArrayList<Integer> laneEtcInfo = new ArrayList<Integer>();
    private ArrayList<Integer> laneAvailable= new ArrayList<Integer>();
    private int laneEtcCount;
    private int laneAvailableCount;

    public TBTTmapDataCommandPacket() {
        // Every instance is built with the same fixed pair of bytes for CommandPacket. No field is
        // set here, so numbers start at zero or false and strings start empty.
        super((byte) 18, (byte) 2);
    }

    /**
     * Writes the payload big-endian, as DataOutputStream does: 4 one-byte booleans, 18 four-byte
     * ints, one 8-byte long, and curTbtName as a 2-byte length plus modified UTF-8, then four
     * bytes per lane entry. With an empty name, laneCount 2 and both other counts 0, the payload
     * is 4+72+8+2+8 = 94 bytes. Any stream exception propagates to the caller.
     */
    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        dos.writeBoolean(isConnected);
        dos.writeInt(naviDisplayStatus);
        dos.writeInt(naviStatus);
        dos.writeInt(posSpeed);
        dos.writeInt(totalDistance);

        // totalTime is the only long in the layout, so the reader must use readLong here or every
        // later value shifts.
        dos.writeLong(totalTime);
        dos.writeInt(curTbtDistance);
        dos.writeInt(curTbtCode);
        // writeUTF throws UTFDataFormatException if the encoded name exceeds 65535 bytes.
        dos.writeUTF(curTbtName);
        dos.writeInt(nextTbtDistance);
        dos.writeInt(nextTbtCode);

        dos.writeBoolean(isSafe);
        dos.writeInt(safeCode);
        dos.writeInt(safeDistance);
        dos.writeInt(safeId);
        dos.writeInt(safeSpeedLimit);

        dos.writeBoolean(isBlock);
        dos.writeInt(blockDistance);
        dos.writeInt(blockSpeed);

        dos.writeBoolean(isLane);
        dos.writeInt(laneDistance);
        // The count is written before the list, but the loop walks the whole list rather than
        // count entries. A list longer or shorter than laneCount would therefore misalign every
        // later value for the reader.
        dos.writeInt(laneCount);
        // A count of zero or less writes no entries, even if the list still holds items left from
        // an earlier parse.
        if (laneCount > 0) {
            for (Integer laneData: laneTurnInfo) {
                dos.writeInt(laneData);
            }
        }
        dos.writeInt(laneEtcCount);
        if (laneEtcCount > 0) {
            for (Integer laneData: laneEtcInfo) {
                dos.writeInt(laneData);
            }
        }
        // Uses the same count-then-entries rule as the turn list; the reader depends on each count
        // matching its list.
        dos.writeInt(laneAvailableCount);
        if (laneAvailableCount > 0) {
            for (Integer laneData: laneAvailable) {
                dos.writeInt(laneData);
            }
        }
    }

    /**
     * Reads the fields in exactly the order appendPayload writes them and returns true on success.
     * A null stream reads nothing and still returns true, leaving every field unchanged. On any
     * exception, including EOFException when the data ends early, it prints the stack trace and
     * returns false; fields read before the failure keep their new values.
     */
    @Override
    public boolean parsePayload(DataInputStream dis) {
        if (dis != null) {
            try {
               isConnected = dis.readBoolean();
               naviDisplayStatus = dis.readInt();
               naviStatus = dis.readInt();
               posSpeed = dis.readInt();
               totalDistance = dis.readInt();

                totalTime = dis.readLong();
                curTbtDistance = dis.readInt();
                curTbtCode = dis.readInt();
                // readUTF expects the 2-byte length prefix that writeUTF produced.
                curTbtName = dis.readUTF();
                nextTbtDistance = dis.readInt();
                nextTbtCode = dis.readInt();
                isSafe = dis.readBoolean();
                safeCode = dis.readInt();
                safeDistance = dis.readInt();
                safeId = dis.readInt();
                safeSpeedLimit = dis.readInt();
                isBlock = dis.readBoolean();
                blockDistance = dis.readInt();
                blockSpeed = dis.readInt();
                isLane = dis.readBoolean();
                laneDistance = dis.readInt();
                laneCount = dis.readInt();

                // The list is cleared only when the new count is positive. With a count of zero or
                // less, nothing is read and the old entries remain, but appendPayload and toString
                // ignore them because both check the count first.
                if (laneCount > 0) {
                    laneTurnInfo.clear();
                    // If the count is larger than the remaining data, the reads hit EOFException,
                    // which the catch below turns into a false result.
                    for (int i = 0; i < laneCount; i++) {
                        laneTurnInfo.add(dis.readInt());
                    }
                }
                laneEtcCount = dis.readInt();
                if (laneEtcCount > 0) {
                    laneEtcInfo.clear();
                    for (int i = 0; i < laneEtcCount; i++) {
                        laneEtcInfo.add(dis.readInt());
                    }
                }

                laneAvailableCount = dis.readInt();
                if (laneAvailableCount > 0) {
                    laneAvailable.clear();
                    for (int i = 0; i < laneAvailableCount; i++) {
                        laneAvailable.add(dis.readInt());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Lists only the serialized fields, in wire order. Lane entries are appended with no
     * separator, so turn entries 1 and 12 print as 112. A list whose count is not positive is left
     * out entirely.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append("[");

        sb.append("isConnected : ").append(isConnected);
        sb.append(", naviDisplayStatus : ").append(naviDisplayStatus);
        sb.append(", naviStatus : ").append(naviStatus);
        sb.append(", posSpeed : ").append(posSpeed);
        sb.append(", totalDistance : ").append(totalDistance);

        sb.append(", totalTime : ").append(totalTime);
        sb.append(", curTbtDistance : ").append(curTbtDistance);
        sb.append(", curTbtCode : ").append(curTbtCode);
        sb.append(", curTbtName : ").append(curTbtName);
        sb.append(", nextTbtDistance : ").append(nextTbtDistance);
        sb.append(", nextTbtCode : ").append(nextTbtCode);
        sb.append(", isSafe : ").append(isSafe);
        sb.append(", safeCode : ").append(safeCode);
        sb.append(", safeDistance : ").append(safeDistance);
        sb.append(", safeId : ").append(safeId);
        sb.append(", safeSpeedLimit : ").append(safeSpeedLimit);
        sb.append(", isBlock : ").append(isBlock);
        sb.append(", blockDistance : ").append(blockDistance);
        sb.append(", blockSpeed : ").append(blockSpeed);
        sb.append(", isLane : ").append(isLane);
        sb.append(", laneDistance : ").append(laneDistance);
        sb.append(", laneCount : ").append(laneCount);
        if (laneCount > 0) {
            sb.append(", laneTurnInfo : ");
            for (Integer laneData: laneTurnInfo) {
                sb.append(laneData);
            }
        }
        sb.append(", laneEtcCount : ").append(laneEtcCount);
        if (laneEtcCount > 0) {
            sb.append(", laneEtcInfo : ");
            for (Integer laneData: laneEtcInfo) {
                sb.append(laneData);
            }
        }
        sb.append(", laneAvailableCount : ").append(laneAvailableCount);
        if (laneAvailableCount > 0) {
            sb.append(", laneAvailable : ");
            for (Integer laneData: laneAvailable) {
                sb.append(laneData);
            }
        }
        sb.append("]");

        return sb.toString();
    }

    public boolean getIsConnected() {
        return this.isConnected;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public int getNaviDisplayStatus() {
        return this.naviDisplayStatus;
    }

    public void setNaviDisplayStatus(int naviDisplayStatus) {
        this.naviDisplayStatus = naviDisplayStatus;
    }

    public int getNaviStatus() {
        return this.naviStatus;
    }

    public void setNaviStatus(int naviStatus) {
        this.naviStatus = naviStatus;
    }

    public int getGpsMode() {
        return this.gpsMode;
    }

    public void setGpsMode(int gpsMode) {
        this.gpsMode = gpsMode;
    }

    /**
     * isNight and isGps are stored as bytes rather than booleans, and neither is serialized.
     */
    public byte getIsNight() {
        return this.isNight;
    }

    public void setIsNight(byte isNight) {
        this.isNight = isNight;
    }

    public byte getIsGps() {
        return this.isGps;
    }

    public void setIsGps(byte isGps) {
        this.isGps = isGps;
    }

    public double getPosLon() {
        return this.posLon;
    }

    public void setPosLon(double posLon) {
        this.posLon = posLon;
    }

    public double getPosLat() {
        return this.posLat;
    }

    public void setPosLat(double posLat) {
        this.posLat = posLat;
    }

    public int getPosSpeed() {
        return this.posSpeed;
    }

    public void setPosSpeed(int posSpeed) {
        this.posSpeed = posSpeed;
    }

    public int getPosZoom() {
        return this.posZoom;
    }

    public void setPosZoom(int posZoom) {
        this.posZoom = posZoom;
    }

    public int getPosRoadSpeedLimit() {
        return this.posRoadSpeedLimit;
    }

    public void setPosRoadSpeedLimit(int posRoadSpeedLimit) {
        this.posRoadSpeedLimit = posRoadSpeedLimit;
    }

    public String getPosRoadName() {
        return this.posRoadName;
    }

    public void setPosRoadName(String posRoadName) {
        this.posRoadName = posRoadName;
    }

    public int getTotalDistance() {
        return this.totalDistance;
    }

    public void setTotalDistance(int totalDistance) {
        this.totalDistance = totalDistance;
    }

    public long getTotalTime() {
        return this.totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }
    
    public double getCurTbtLon() {
        return this.curTbtLon;
    }

    public void setCurTbtLon(double curTbtLon) {
        this.curTbtLon = curTbtLon;
    }
    
    public double getCurTbtLat() {
        return this.curTbtLat;
    }

    public void setCurTbtLat(double curTbtLat) {
        this.curTbtLat = curTbtLat;
    }
    
    public int getCurTbtDistance() {
        return this.curTbtDistance;
    }
    
    public void setCurTbtDistance(int curTbtDistance) {
        this.curTbtDistance = curTbtDistance;
    }
    
    public int getCurTbtTime() {
        return this.curTbtTime;
    }

    public void setCurTbtTime(int curTbtTime) {
        this.curTbtTime = curTbtTime;
    }
    
    public int getCurTbtCode() {
        return this.curTbtCode;
    }

    public void setCurTbtCode(int curTbtCode) {
        this.curTbtCode = curTbtCode;
    }
    
    public int getCurTollFee() {
        return this.curTollFee;
    }

    public void setCurTollFee(int curTollFee) {
        this.curTollFee = curTollFee;
    }

    public String getCurRoadName() {
        return this.curRoadName;
    }

    public void setCurRoadName(String curRoadName) {
        this.curRoadName = curRoadName;
    }
    
    public String getCurCrossName() {
        return this.curCrossName;
    }

    public void setCurCrossName(String curCrossName) {
        this.curCrossName = curCrossName;
    }

    public String getCurTbtName() {
        return this.curTbtName;
    }

    /**
     * Passing null here makes the next appendPayload throw NullPointerException at writeUTF.
     */
    public void setCurTbtName(String curTbtName) {
        this.curTbtName = curTbtName;
    }

    public double getNextTbtLon() {
        return this.nextTbtLon;
    }

    public void setNextTbtLon(double nextTbtLon) {
        this.nextTbtLon = nextTbtLon;
    }

    public double getNextTbtLat() {
        return this.nextTbtLat;
    }

    public void setNextTbtLat(double nextTbtLat) {
        this.nextTbtLat = nextTbtLat;
    }

    public int getNextTbtDistance() {
        return this.nextTbtDistance;
    }
    
    public void setNextTbtDistance(int nextTbtDistance) {
        this.nextTbtDistance = nextTbtDistance;
    }

    public int getNextTbtTime() {
        return this.nextTbtTime;
    }

    public void setNextTbtTime(int nextTbtTime) {
        this.nextTbtTime = nextTbtTime;
    }
    
    public int getNextTbtCode() {
        return this.nextTbtCode;
    }

    public void setNextTbtCode(int nextTbtCode) {
        this.nextTbtCode = nextTbtCode;
    }
    
    public int getNextTollFee() {
        return this.nextTollFee;
    }

    public void setNextTollFee(int nextTollFee) {
        this.nextTollFee = nextTollFee;
    }

    public String getNextRoadName() {
        return this.nextRoadName;
    }

    public void setNextRoadName(String nextRoadName) {
        this.nextRoadName = nextRoadName;
    }

    public String getNextCrossName() {
        return this.nextCrossName;
    }
    
    public void setNextCrossName(String nextCrossName) {
        this.nextCrossName = nextCrossName;
    }

    public String getNextTbtName() {
        return this.nextTbtName;
    }

    public void setNextTbtName(String nextTbtName) {
        this.nextTbtName = nextTbtName;
    }

    public boolean getIsSafe() {
        return this.isSafe;
    }

    public void setIsSafe(boolean isSafe) {
        this.isSafe = isSafe;
    }

    public int getSafeCode() {
        return this.safeCode;
    }

    public void setSafeCode(int safeCode) {
        this.safeCode = safeCode;
    }

    public double getSafeLon() {
        return this.safeLon;
    }

    public void setSafeLon(double safeLon) {
        this.safeLon = safeLon;
    }
    
    public double getSafeLat() {
        return this.safeLat;
    }

    public void setSafeLat(double safeLat) {
        this.safeLat = safeLat;
    }

    public int getSafeDistance() {
        return this.safeDistance;
    }

    public void setSafeDistance(int safeDistance) {
        this.safeDistance = safeDistance;
    }
    
    public int getSafeId() {
        return this.safeId;
    }

    public void setSafeId(int safeId) {
        this.safeId = safeId;
    }
    
    public int getSafeSpeedLimit() {
        return this.safeSpeedLimit;
    }

    public void setSafeSpeedLimit(int safeSpeedLimit) {
        this.safeSpeedLimit = safeSpeedLimit;
    }
        
    public boolean getIsBlock() {
        return this.isBlock;
    }

    public void setIsBlock(boolean isBlock) {
        this.isBlock = isBlock;
    }
    
    public int getBlockDistance() {
        return this.blockDistance;
    }

    public void setBlockDistance(int blockDistance) {
        this.blockDistance = blockDistance;
    }

    public int getBlockSpeed() {
        return this.blockSpeed;
    }

    public void setBlockSpeed(int blockSpeed) {
        this.blockSpeed = blockSpeed;
    }
    
    public int getBlockAvgSpeed() {
        return this.blockAvgSpeed;
    }

    public void setBlockAvgSpeed(int blockAvgSpeed) {
        this.blockAvgSpeed = blockAvgSpeed;
    }

    public int getBlockTime() {
        return this.blockTime;
    }

    public void setBlockTime(int blockTime) {
        this.blockTime = blockTime;
    }
    
    public int getBlockType() {
        return this.blockType;
    }

    public void setBlockType(int blockType) {
        this.blockType = blockType;
    }

    public double getBlockEndLon() {
        return this.blockEndLon;
    }

    public void setBlockEndLon(double blockEndLon) {
        this.blockEndLon = blockEndLon;
    }

    public double getBlockEndLat() {
        return this.blockEndLat;
    }

    public void setBlockEndLat(double blockEndLat) {
        this.blockEndLat = blockEndLat;
    }
    
    public boolean getIsLane() {
        return this.isLane;
    }

    public void setIsLane(boolean isLane) {
        this.isLane = isLane;
    }
    
    public int getLaneDistance() {
        return this.laneDistance;
    }

    public void setLaneDistance(int laneDistance) {
        this.laneDistance = laneDistance;
    }

    public int getLaneCount() {
        return this.laneCount;
    }

    /**
     * Changing the count does not resize laneTurnInfo, so keep both in step before writing.
     */
    public void setLaneCount(int laneCount) {
        this.laneCount = laneCount;
    }

    /**
     * Returns the live list, not a copy. Changes by the caller show up in the next appendPayload,
     * and the next parse with a positive laneCount clears them.
     */
    public ArrayList<Integer> getLaneTurnInfo() {
        return this.laneTurnInfo;
    }

    /**
     * Replaces the list object. The list must be non-null whenever laneCount is positive, because
     * appendPayload iterates it and parsePayload clears it. The count is not updated here and must
     * be set separately.
     */
    public void setLaneTurnInfo(ArrayList<Integer> laneTurnInfo) {
        this.laneTurnInfo = laneTurnInfo;
    }

    public ArrayList<Integer> getLaneEtcInfo() {
        return this.laneEtcInfo;
    }

    /**
     * Follows the same rules as setLaneTurnInfo, paired with laneEtcCount.
     */
    public void setLaneEtcInfo(ArrayList<Integer> laneEtcInfo) {
        this.laneEtcInfo = laneEtcInfo;
    }

    public ArrayList<Integer> getLaneAvailable() {
        return this.laneAvailable;
    }

    /**
     * Follows the same rules as setLaneTurnInfo, paired with laneAvailableCount.
     */
    public void setLaneAvailable(ArrayList<Integer> laneAvailable) {
        this.laneAvailable = laneAvailable;
    }

    public int getLaneEtcCount() {
        return this.laneEtcCount;
    }

    public void setLaneEtcCount(int laneEtcCount) {
        this.laneEtcCount = laneEtcCount;
    }
    
    public int getLaneAvailableCount() {
        return this.laneAvailableCount;
    }

    public void setLaneAvailableCount(int laneAvailableCount) {
        this.laneAvailableCount = laneAvailableCount;
    }
}
