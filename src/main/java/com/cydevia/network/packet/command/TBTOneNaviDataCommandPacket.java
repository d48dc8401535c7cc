/*
 * Holds a snapshot of turn-by-turn navigation state and sends a fixed subset of it as a command
 * payload. appendPayload and parsePayload walk the same field order, so they must be edited
 * together: a field added to one and not the other shifts every later value. The coordinates, road
 * and cross names, toll fees, turn times, gpsMode, isNight, isGps and the extra block values are
 * never written or read; they live only in this object through the accessors. The three lane lists
 * are variable-length, and each is preceded on the wire by its own count.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

/**
 * 네비 관련정보
 */
public class TBTOneNaviDataCommandPacket extends CommandPacket
{

    private boolean isConnected;
    private int naviDisplayStatus;
    private int naviStatus;                     // 네비 상태
    private int gpsMode;
    private byte isNight;
    private byte isGps;

    private double posLon;
    private double posLat;
    private int posSpeed;
    private int posZoom;
    private int posRoadSpeedLimit;
    private String posRoadName          = "";

    private int totalDistance;
    private long totalTime;

    private double curTbtLon;
    private double curTbtLat;
    private int curTbtDistance;
    private int curTbtTime;
    private int curTbtCode;
    private int curTollFee;
    private String curRoadName          = "";
    private String curCrossName         = "";
    private String curTbtName           = "";
    private double nextTbtLon;
    private double nextTbtLat;
    private int nextTbtDistance;
    private int nextTbtTime;
    private int nextTbtCode;
    private int nextTollFee;
    private String nextRoadName         = "";
    private String nextCrossName        = "";
    private String nextTbtName          = "";

    /**
     * isSafe, isBlock and isLane travel as single bytes through writeByte and readByte. Because
     * readByte is signed, a wire byte of 0xFF comes back as -1.
     */
    private byte isSafe;
    private int safeCode;
    private double safeLon;
    private double safeLat;
    private int safeDistance;
    private int safeId;
    private int safeSpeedLimit;
    private byte isBlock;
    private int blockDistance;
    private int blockSpeed;
    private int blockAvgSpeed;
    private int blockTime;
    private int blockType;
    private double blockEndLon;
    private double blockEndLat;
    private byte isLane;
    private int laneDistance;
    /**
     * When laneCount is positive it must equal laneTurnInfo.size(), because appendPayload writes
     * every list element while the reader reads exactly laneCount of them. laneEtcCount with
     * laneEtcInfo and laneAvailableCount with laneAvailable follow the same pairing.
     */
    private int laneCount;
    /**
     * The lists start empty, so a fresh packet with zero counts serializes with no lane entries.
     */
    private ArrayList<Integer> laneTurnInfo  = new ArrayList<Integer>();
    private int laneEtcCount;
    private ArrayList<Integer> laneEtcInfo   = new ArrayList<Integer>();
    private int laneAvailableCount;
    private ArrayList<Integer> laneAvailable = new ArrayList<Integer>();

    public TBTOneNaviDataCommandPacket()
    {
        // The two byte codes go to the CommandPacket constructor unchanged.
        super( (byte) 18, (byte) 1 );
    }

    /**
     * Writes 86 bytes of fixed fields, plus the encoded length of curTbtName, plus four bytes per
     * list entry. For example, an empty name with 3 turn entries, no etc entries and 2 available
     * entries gives 86 + 12 + 8 = 106 bytes. An IOException from the stream propagates to the
     * caller.
     */
    @Override
    protected void appendPayload( final DataOutputStream dos ) throws Exception
    {
        dos.writeBoolean( isConnected );
        dos.writeInt( naviDisplayStatus );
        dos.writeInt( naviStatus );

        // posSpeed is the only position value sent; longitude, latitude, zoom, road speed limit
        // and road name are skipped.
        dos.writeInt( posSpeed );

        dos.writeInt( totalDistance );
        // totalTime is written as an 8-byte long, unlike the 4-byte distances around it, and the
        // reader must match that width.
        dos.writeLong( totalTime );

        dos.writeInt( curTbtDistance );
        dos.writeInt( curTbtCode );
        // writeUTF adds a two-byte length prefix. It throws NullPointerException if curTbtName is
        // null, and UTFDataFormatException if the encoded name exceeds 65535 bytes.
        dos.writeUTF( curTbtName );

        dos.writeInt( nextTbtDistance );
        dos.writeInt( nextTbtCode );

        // Each flag byte comes before its group's ints, and the group is written whether or not
        // the flag is set, so the layout never depends on the flag's value.
        dos.writeByte( isSafe );
        dos.writeInt( safeCode );
        dos.writeInt( safeDistance );
        dos.writeInt( safeId );
        dos.writeInt( safeSpeedLimit );

        dos.writeByte( isBlock );
        dos.writeInt( blockDistance );
        dos.writeInt( blockSpeed );

        dos.writeByte( isLane );
        dos.writeInt( laneDistance );
        dos.writeInt( laneCount );

        // A count of zero or less skips the loop, so nothing follows that count. A positive count
        // writes the whole list rather than count entries, and a null Integer in the list fails
        // with NullPointerException when it is unboxed.
        if( laneCount > 0 )
        {
            for( Integer turnInfo : laneTurnInfo )
            {
                dos.writeInt( turnInfo );
            }
        }

        // Uses the same count-then-entries layout as the turn list.
        dos.writeInt( laneEtcCount );

        if( laneEtcCount > 0 )
        {
            for( Integer etcInfo : laneEtcInfo )
            {
                dos.writeInt( etcInfo );
            }
        }

        // Uses the same layout again, and it is the last thing written.
        dos.writeInt( laneAvailableCount );

        if( laneAvailableCount > 0 )
        {
            for( Integer availableInfo : laneAvailable )
            {
                dos.writeInt( availableInfo );
            }
        }
    }

    /**
     * Reads the fields in exactly the order appendPayload writes them and returns true on success.
     * A null stream changes nothing and still returns true. If the stream ends early, a read
     * throws EOFException: the trace is printed and false is returned, and any fields read before
     * the failure already hold their new values.
     */
    @Override
    public boolean parsePayload( DataInputStream dataInputStream )
    {
        try
        {
            if( dataInputStream != null )
            {
                // readBoolean consumes one byte, and any nonzero value gives true.
                isConnected = dataInputStream.readBoolean();
                naviDisplayStatus = dataInputStream.readInt();
                naviStatus = dataInputStream.readInt();

                posSpeed = dataInputStream.readInt();

                totalDistance = dataInputStream.readInt();
                // This must be read as a long to keep every later offset aligned with the writer.
                totalTime = dataInputStream.readLong();

                curTbtDistance = dataInputStream.readInt();
                curTbtCode = dataInputStream.readInt();
                // readUTF expects the two-byte length prefix that writeUTF produced.
                curTbtName = dataInputStream.readUTF();

                nextTbtDistance = dataInputStream.readInt();
                nextTbtCode = dataInputStream.readInt();

                isSafe = dataInputStream.readByte();
                safeCode = dataInputStream.readInt();
                safeDistance = dataInputStream.readInt();
                safeId = dataInputStream.readInt();
                safeSpeedLimit = dataInputStream.readInt();

                isBlock = dataInputStream.readByte();
                blockDistance = dataInputStream.readInt();
                blockSpeed = dataInputStream.readInt();

                isLane = dataInputStream.readByte();
                laneDistance = dataInputStream.readInt();
                // Each count decides how many ints follow before the next field. For example,
                // laneCount 3 consumes the next 12 bytes as turn entries before laneEtcCount is
                // read.
                laneCount = dataInputStream.readInt();

                if( laneCount > 0 )
                {
                    // Clearing first means the list ends up holding exactly laneCount freshly read
                    // values, instead of adding them to those from an earlier parse.
                    laneTurnInfo.clear();

                    for( int i = 0; i < laneCount; i++ )
                    {
                        laneTurnInfo.add( dataInputStream.readInt() );
                    }
                }

                // Read only after all laneCount turn entries have been consumed; the same applies
                // to laneAvailableCount after the etc entries.
                laneEtcCount = dataInputStream.readInt();

                if( laneEtcCount > 0 )
                {
                    laneEtcInfo.clear();

                    for( int i = 0; i < laneEtcCount; i++ )
                    {
                        laneEtcInfo.add( dataInputStream.readInt() );
                    }
                }

                laneAvailableCount = dataInputStream.readInt();

                if( laneAvailableCount > 0 )
                {
                    laneAvailable.clear();

                    for( int i = 0; i < laneAvailableCount; i++ )
                    {
                        laneAvailable.add( dataInputStream.readInt() );
                    }
                }
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Prints the serialized fields in wire order. A list is printed only when its count is
     * positive, and then the whole list is printed, not count entries. Values are appended back to
     * back with no separator, so turn entries 1, 2 and 4 print as 124.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append( getClass().getSimpleName() );
        sb.append( "[" );
        sb.append( "isConnected : " );
        sb.append( isConnected );
        sb.append( ", naviDisplayStatus : " );
        sb.append( naviDisplayStatus );
        sb.append( ", naviStatus : " );
        sb.append( naviStatus );

        sb.append( ", posSpeed : " );
        sb.append( posSpeed );

        sb.append( ", totalDistance : " );
        sb.append( totalDistance );
        sb.append( ", totalTime : " );
        sb.append( totalTime );

        sb.append( ", curTbtDistance : " );
        sb.append( curTbtDistance );
        sb.append( ", curTbtCode : " );
        sb.append( curTbtCode );
        sb.append( ", curTbtName : " );
        sb.append( curTbtName );

        sb.append( ", nextTbtDistance : " );
        sb.append( nextTbtDistance );
        sb.append( ", nextTbtCode : " );
        sb.append( nextTbtCode );

        sb.append( ", isSafe : " );
        // Byte fields print as signed decimal numbers.
        sb.append( isSafe );
        sb.append( ", safeCode : " );
        sb.append( safeCode );
        sb.append( ", safeDistance : " );
        sb.append( safeDistance );
        sb.append( ", safeId : " );
        sb.append( safeId );
        sb.append( ", safeSpeedLimit : " );
        sb.append( safeSpeedLimit );

        sb.append( ", isBlock : " );
        sb.append( isBlock );
        sb.append( ", blockDistance : " );
        sb.append( blockDistance );
        sb.append( ", blockSpeed : " );
        sb.append( blockSpeed );

        sb.append( ", isLane : " );
        sb.append( isLane );
        sb.append( ", laneDistance : " );
        sb.append( laneDistance );
        sb.append( ", laneCount : " );
        sb.append( laneCount );

        if( laneCount > 0 )
        {
            sb.append( ", laneTurnInfo : " );

            for( Integer turnInfo : laneTurnInfo )
            {
                sb.append( turnInfo.intValue() );
            }
        }

        sb.append( ", laneEtcCount : " );
        sb.append( laneEtcCount );

        if( laneEtcCount > 0 )
        {
            sb.append( ", laneEtcInfo : " );

            for( Integer etcInfo : laneEtcInfo )
            {
                sb.append( etcInfo.intValue() );
            }
        }

        sb.append( ", laneAvailableCount : " );
        sb.append( laneAvailableCount );

        if( laneAvailableCount > 0 )
        {
            sb.append( ", laneAvailable : " );

            for( Integer availableInfo : laneAvailable )
            {
                sb.append( availableInfo.intValue() );
            }
        }

        sb.append( "]" );

        return sb.toString();
    }

    /**
     * These accessors do no checking or copying and read or write the fields directly.
     */
    public boolean getIsConnected() {
        return isConnected;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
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

    /**
     * gpsMode, isNight and isGps are held here only; neither payload method touches them.
     */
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

    /**
     * Apart from posSpeed, the position values from posLon through posRoadName are local to this
     * object.
     */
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

    /**
     * For the current and next turns, only the distance and code are sent, plus the name for the
     * current turn. The coordinates, times, toll fees, road names and cross names stay local.
     */
    public double getCurTbtLon() {
        return curTbtLon;
    }

    public void setCurTbtLon(double curTbtLon) {
        this.curTbtLon = curTbtLon;
    }

    public double getCurTbtLat() {
        return curTbtLat;
    }

    public void setCurTbtLat(double curTbtLat) {
        this.curTbtLat = curTbtLat;
    }

    public int getCurTbtDistance() {
        return curTbtDistance;
    }

    public void setCurTbtDistance(int curTbtDistance) {
        this.curTbtDistance = curTbtDistance;
    }

    public int getCurTbtTime() {
        return curTbtTime;
    }

    public void setCurTbtTime(int curTbtTime) {
        this.curTbtTime = curTbtTime;
    }

    public int getCurTbtCode() {
        return curTbtCode;
    }

    public void setCurTbtCode(int curTbtCode) {
        this.curTbtCode = curTbtCode;
    }

    public int getCurTollFee() {
        return curTollFee;
    }

    public void setCurTollFee(int curTollFee) {
        this.curTollFee = curTollFee;
    }

    public String getCurRoadName() {
        return curRoadName;
    }

    public void setCurRoadName(String curRoadName) {
        this.curRoadName = curRoadName;
    }

    public String getCurCrossName() {
        return curCrossName;
    }

    public void setCurCrossName(String curCrossName) {
        this.curCrossName = curCrossName;
    }

    public String getCurTbtName() {
        return curTbtName;
    }

    public void setCurTbtName(String curTbtName) {
        this.curTbtName = curTbtName;
    }

    public double getNextTbtLon() {
        return nextTbtLon;
    }

    public void setNextTbtLon(double nextTbtLon) {
        this.nextTbtLon = nextTbtLon;
    }

    public double getNextTbtLat() {
        return nextTbtLat;
    }

    public void setNextTbtLat(double nextTbtLat) {
        this.nextTbtLat = nextTbtLat;
    }

    public int getNextTbtDistance() {
        return nextTbtDistance;
    }

    public void setNextTbtDistance(int nextTbtDistance) {
        this.nextTbtDistance = nextTbtDistance;
    }

    public int getNextTbtTime() {
        return nextTbtTime;
    }

    public void setNextTbtTime(int nextTbtTime) {
        this.nextTbtTime = nextTbtTime;
    }

    public int getNextTbtCode() {
        return nextTbtCode;
    }

    public void setNextTbtCode(int nextTbtCode) {
        this.nextTbtCode = nextTbtCode;
    }

    public int getNextTollFee() {
        return nextTollFee;
    }

    public void setNextTollFee(int nextTollFee) {
        this.nextTollFee = nextTollFee;
    }

    public String getNextRoadName() {
        return nextRoadName;
    }

    public void setNextRoadName(String nextRoadName) {
        this.nextRoadName = nextRoadName;
    }

    public String getNextCrossName() {
        return nextCrossName;
    }

    public void setNextCrossName(String nextCrossName) {
        this.nextCrossName = nextCrossName;
    }

    public String getNextTbtName() {
        return nextTbtName;
    }

    public void setNextTbtName(String nextTbtName) {
        this.nextTbtName = nextTbtName;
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

    /**
     * safeLon and safeLat are not serialized.
     */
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

    /**
     * blockAvgSpeed, blockTime, blockType and the block end coordinates are not serialized.
     */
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

    public byte getIsLane() {
        return isLane;
    }

    public void setIsLane(byte isLane) {
        this.isLane = isLane;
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

    /**
     * Changing a count without resizing the matching list breaks the pairing the payload relies
     * on. For example, laneCount 2 with three turn entries writes three ints, and the reader then
     * takes the third one as laneEtcCount.
     */
    public void setLaneCount(int laneCount) {
        this.laneCount = laneCount;
    }

    /**
     * Returns the live list, so callers can fill it in place; they must then set laneCount to its
     * size.
     */
    public ArrayList<Integer> getLaneTurnInfo() {
        return laneTurnInfo;
    }

    /**
     * Stores the given reference. A null list with a positive laneCount makes appendPayload throw
     * NullPointerException, and makes parsePayload fail on clear() and return false.
     */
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

    public int getLaneEtcCount() {
        return laneEtcCount;
    }

    /**
     * Pairs with laneEtcInfo in the same way that laneCount pairs with laneTurnInfo.
     */
    public void setLaneEtcCount(int laneEtcCount) {
        this.laneEtcCount = laneEtcCount;
    }

    public int getLaneAvailableCount() {
        return laneAvailableCount;
    }

    /**
     * Pairs with laneAvailable; the list must have exactly this many entries when the count is
     * positive.
     */
    public void setLaneAvailableCount(int laneAvailableCount) {
        this.laneAvailableCount = laneAvailableCount;
    }
}
