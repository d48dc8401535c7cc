/*
 * Holds the latest navigation state: route summary, the current and next turn-by-turn guide
 * points, lane guidance and SDI values. Each field is plain state behind a getter and setter with
 * no validation, and SaxHandler fills it while parsing. The three lane lists are built step by
 * step: a clean call empties a list and each add call appends one int, while the set variants
 * replace the whole list reference. The list getters return the stored list objects themselves, so
 * callers and the handler share them and see each other's changes.
 */
package com.cydevia.tmap;

import java.util.ArrayList;

public class TmapData {

    /**
     * 경로 정보
     */
    private int nDisplayStatus;
    /**
     * Route summary values are stored exactly as parsed from the XML text, with no unit
     * conversion.
     */
    private int eRgStatus;
    private int nPosSpeed;
    private int nTotalDist;
    private int nTotalTime;

    /**
     * The cur fields belong to the stGuidePoint block and the next fields to stGuidePointNext; the
     * names stay null until a main text arrives for that block.
     */
    private int curTBTDistance;
    private int curTBTCode;
    private String curTBTName;
    private int nextTBTDistance;
    private int nextTBTCode;
    private String nextTBTName;

    /**
     * Lane 정보
     */
    private boolean bLane;
    private int nLaneDis;
    private int nLaneCount;
    /**
     * Lists are created with the object and cleared rather than replaced while parsing, so a
     * reference obtained earlier from getLaneTurnInfo still shows the latest values.
     */
    private ArrayList<Integer> nLaneTurnInfo = new ArrayList<>();
    /**
     * Held apart from nLaneEtcInfo: setting the count does not resize the list, and adding items
     * does not change the count.
     */
    private int nLaneEtcCount;
    private ArrayList<Integer> nLaneEtcInfo = new ArrayList<>();
    /**
     * Like nLaneEtcCount, this count and the nLaneAvailable list are updated independently of each
     * other.
     */
    private int nLaneAvailableCount;
    private ArrayList<Integer> nLaneAvailable = new ArrayList<>();

    /**
     * SDI 정보
     */
    private boolean bSDI;
    /**
     * SDI fields are plain ints and booleans, so zero or false is also what a value that was never
     * set reads as.
     */
    private int nSdiType;
    private int nSdiDist;
    private int nSdiID;
    private int nSdiSpeedLimit;
    private boolean bSdiBlockSection;
    private int nSdiBlockDist;
    private int nSdiBlockSpeed;

    public int getDisplayStatus() {
        return nDisplayStatus;
    }

    public void setDisplayStatus(int nDisplayStatus) {
        this.nDisplayStatus = nDisplayStatus;
    }

    public int getRgStatus() {
        return eRgStatus;
    }

    public void setRgStatus(int eRgStatus) {
        this.eRgStatus = eRgStatus;
    }

    public int getPosSpeed() {
        return nPosSpeed;
    }

    public void setPosSpeed(int nPosSpeed) {
        this.nPosSpeed = nPosSpeed;
    }

    public int getTotalDist() {
        return nTotalDist;
    }

    public void setTotalDist(int nTotalDist) {
        this.nTotalDist = nTotalDist;
    }

    public int getTotalTime() {
        return nTotalTime;
    }

    public void setTotalTime(int nTotalTime) {
        this.nTotalTime = nTotalTime;
    }

    public int getCurTBTDistance() {
        return curTBTDistance;
    }

    public void setCurTBTDistance(int curTBTDistance) {
        this.curTBTDistance = curTBTDistance;
    }

    public int getCurTBTCode() {
        return curTBTCode;
    }

    public void setCurTBTCode(int curTBTCode) {
        this.curTBTCode = curTBTCode;
    }

    public String getCurTBTName() {
        return curTBTName;
    }

    public void setCurTBTName(String curTBTName) {
        this.curTBTName = curTBTName;
    }

    public int getNextTBTDistance() {
        return nextTBTDistance;
    }

    public void setNextTBTDistance(int nextTBTDistance) {
        this.nextTBTDistance = nextTBTDistance;
    }

    public int getNextTBTCode() {
        return nextTBTCode;
    }

    public void setNextTBTCode(int nextTBTCode) {
        this.nextTBTCode = nextTBTCode;
    }

    public String getNextTBTName() {
        return nextTBTName;
    }

    public void setNextTBTName(String nextTBTName) {
        this.nextTBTName = nextTBTName;
    }

    public boolean isSDI() {
        return bSDI;
    }

    public void setSDI(boolean bSDI) {
        this.bSDI = bSDI;
    }

    public int getSdiType() {
        return nSdiType;
    }

    public void setSdiType(int nSdiType) {
        this.nSdiType = nSdiType;
    }

    public int getSdiDist() {
        return nSdiDist;
    }

    public void setSdiDist(int nSdiDist) {
        this.nSdiDist = nSdiDist;
    }

    public int getSdiID() {
        return nSdiID;
    }

    public void setSdiID(int nSdiID) {
        this.nSdiID = nSdiID;
    }

    public int getSdiSpeedLimit() {
        return nSdiSpeedLimit;
    }

    public void setSdiSpeedLimit(int nSdiSpeedLimit) {
        this.nSdiSpeedLimit = nSdiSpeedLimit;
    }

    public boolean isSdiBlockSection() {
        return bSdiBlockSection;
    }

    public void setSdiBlockSection(boolean bSdiBlockSection) {
        this.bSdiBlockSection = bSdiBlockSection;
    }

    public int getSdiBlockDist() {
        return nSdiBlockDist;
    }

    public void setSdiBlockDist(int nSdiBlockDist) {
        this.nSdiBlockDist = nSdiBlockDist;
    }

    public int getSdiBlockSpeed() {
        return nSdiBlockSpeed;
    }

    public void setSdiBlockSpeed(int nSdiBlockSpeed) {
        this.nSdiBlockSpeed = nSdiBlockSpeed;
    }

    public boolean isLane() {
        return bLane;
    }

    public void setLane(boolean bLane) {
        this.bLane = bLane;
    }

    public int getLaneDis() {
        return nLaneDis;
    }

    public void setLaneDis(int nLaneDis) {
        this.nLaneDis = nLaneDis;
    }

    public int getLaneCount() {
        return nLaneCount;
    }

    public void setLaneCount(int nLaneCount) {
        this.nLaneCount = nLaneCount;
    }

    /**
     * Returns the stored list itself, so changes the caller makes alter this object's state.
     */
    public ArrayList<Integer> getLaneTurnInfo() {
        return nLaneTurnInfo;
    }

    /**
     * Clearing keeps the same list object, so references obtained earlier now see an empty list.
     */
    public void cleanLaneTurnInfo() {
        nLaneTurnInfo.clear();
    }

    public void addLaneTurnInfo(int info) {
        nLaneTurnInfo.add(info);
    }

    /**
     * Replaces the reference; later clean and add calls act on the passed list, and a null
     * argument makes them throw NullPointerException.
     */
    public void setLaneTurnInfo(ArrayList<Integer> nLaneTurnInfo) {
        this.nLaneTurnInfo = nLaneTurnInfo;
    }

    public int getLaneEtcCount() {
        return nLaneEtcCount;
    }

    public void setLaneEtcCount(int nLaneEtcCount) {
        this.nLaneEtcCount = nLaneEtcCount;
    }

    /**
     * Returns the stored list itself, which the handler clears and fills in place.
     */
    public ArrayList<Integer> getLaneEtcInfo() {
        return nLaneEtcInfo;
    }

    public void cleanLaneEtcInfo() {
        nLaneEtcInfo.clear();
    }

    public void addLaneEtcInfo(int info) {
        nLaneEtcInfo.add(info);
    }

    /**
     * Later cleanLaneEtcInfo and addLaneEtcInfo calls work on the list passed here.
     */
    public void setLaneEtcInfo(ArrayList<Integer> nLaneEtcInfo) {
        this.nLaneEtcInfo = nLaneEtcInfo;
    }

    public int getLaneAvailableCount() {
        return nLaneAvailableCount;
    }

    public void setLaneAvailableCount(int nLaneAvailableCount) {
        this.nLaneAvailableCount = nLaneAvailableCount;
    }

    /**
     * Returns the stored list itself, which the handler clears and fills in place.
     */
    public ArrayList<Integer> getLaneAvailable() {
        return nLaneAvailable;
    }

    public void cleanLaneAvailable() {
        nLaneAvailable.clear();
    }

    public void addLaneAvailable(int info) {
        nLaneAvailable.add(info);
    }

    /**
     * Later cleanLaneAvailable and addLaneAvailable calls work on the list passed here.
     */
    public void setLaneAvailable(ArrayList<Integer> nLaneAvailable) {
        this.nLaneAvailable = nLaneAvailable;
    }
}
