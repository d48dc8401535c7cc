/*
 * Collects navigation guidance values from a SAX-parsed XML stream into one TmapData object.
 * startElement checks each element name against the tmap_tbt_actions string array resource and, on
 * a match, records it as the current position. characters passes each non-blank text chunk to
 * setTmapInfo, which routes it to the TmapData setter for that position, and endElement clears the
 * position. The stGuidePoint state, opened by stGuidePoint or stGuidePointNext elements, decides
 * whether turn-by-turn values go to the current or the next guide point. One TmapData instance is
 * kept for the handler's lifetime and returned by getTmapData.
 */
package com.cydevia.tmap;

import android.content.Context;

import com.cydevia.hudcontrol.R;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SaxHandler extends DefaultHandler {

    protected static final String TAG = "hud SaxHandler";

    /**
     * Which guide point block is open; while it is ST_GUIDE_NONE, turn-by-turn distance, code and
     * text are discarded.
     */
    private static final int ST_GUIDE_NONE = 0;
    private static final int ST_GUIDE_POINT = 1;            //tag stGuidePoint cur
    private static final int ST_GUIDE_POINT_NEXT = 2;       //tag stGuidePointNext next

    private TmapData tmapData;
    /**
     * Name of the tracked element whose text is being read, or null between elements; only names
     * found in the resource array are stored here.
     */
    private String position;
    /**
     * Holds one of the ST_GUIDE_ constants and starts as ST_GUIDE_NONE (0), since int fields
     * default to zero.
     */
    private int stGuidePoint;
    private Context context;

    /**
     * The context is kept only so that startElement can read the tmap_tbt_actions array.
     */
    public SaxHandler(Context context) {
        super();
        this.context = context;
        this.tmapData = new TmapData();
    }

    @Override
    public void startDocument() {

    }

    @Override
    public void endDocument() {

    }

    /**
     * 시작 element의 이름이 tmap_tbt_actions 배열에 있으면 현재 위치로 기억합니다.
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        // The array is read again for every element; an element whose name is absent leaves
        // position and stGuidePoint unchanged.
        String[] TbtAction = context.getResources().getStringArray(R.array.tmap_tbt_actions);
        for(int i = 0; i < TbtAction.length; i++) {
            if(name.equals(TbtAction[i])) {
                if (name.equals("stGuidePoint")) {
                    stGuidePoint = ST_GUIDE_POINT;
                } else if (name.equals("stGuidePointNext")) {
                    stGuidePoint = ST_GUIDE_POINT_NEXT;
                }
                this.position = name;
                // Opening a lane list element empties that list, so the int items of a new
                // document replace the previous ones instead of being appended to them.
                if (name.equals("nLaneTurnInfo")) {
                    tmapData.cleanLaneTurnInfo();
                } else if (name.equals("nLaneEtcInfo")) {
                    tmapData.cleanLaneEtcInfo();
                } else if (name.equals("nLaneAvailable")) {
                    tmapData.cleanLaneAvailable();
                }
                break;
            }
        }
    }

    /**
     * element의 이름을 검사해 null로 초기화시켜줍니다.
     */
    @Override
    public void endElement(String namespaceURI, String localName, String name) {
        // "int" 항목은 목록 안의 값이므로 위치를 유지합니다
        if (!name.equals("int")) {
            // A closing tracked element ends its text, so text outside any tracked element is not
            // stored under the old name.
            this.position = null;
        }
    }

    /**
     * 쓰여진 값을 채워줍니다
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        // Trimming reduces the indentation whitespace that SAX reports between elements to an
        // empty string, which the isEmpty check then skips.
        String cdata = new String(ch, start, length).trim();
        if (cdata != null && !cdata.isEmpty() && this.position != null) {
            setTmapInfo(cdata);
        }
    }

    /**
     * Integer.valueOf throws NumberFormatException on non-numeric text, and the exception
     * propagates out of characters and the parse; Boolean.parseBoolean yields true only for "true"
     * in any letter case, so "1" becomes false.
     */
    private void setTmapInfo(String cdata) {
        int value;
        if (this.position.equals("nDisplayStatus")) {
            tmapData.setDisplayStatus(Integer.valueOf(cdata));
        } else if (this.position.equals("eRgStatus")) {
            tmapData.setRgStatus(Integer.valueOf(cdata));
        } else if (this.position.equals("nPosSpeed")) {
            tmapData.setPosSpeed(Integer.valueOf(cdata));
        } else if (this.position.equals("nTotalDist")) {
            tmapData.setTotalDist(Integer.valueOf(cdata));
        } else if (this.position.equals("nTotalTime")) {
            tmapData.setTotalTime(Integer.valueOf(cdata));
        } else if (this.position.equals("nTBTDist")) {
            // Distance and turn code are stored only while a guide point block is open.
            if (this.stGuidePoint == ST_GUIDE_POINT) {
                tmapData.setCurTBTDistance(Integer.valueOf(cdata));
            } else if (this.stGuidePoint == ST_GUIDE_POINT_NEXT) {
                tmapData.setNextTBTDistance(Integer.valueOf(cdata));
            }
        } else if (this.position.equals("nTBTTurnType")) {
            value = Integer.valueOf(cdata);
            if (this.stGuidePoint == ST_GUIDE_POINT) {
                tmapData.setCurTBTCode(value);
            } else if (this.stGuidePoint == ST_GUIDE_POINT_NEXT) {
                tmapData.setNextTBTCode(value);
            }
        } else if (this.position.equals("szTBTMainText")) {
            if (this.stGuidePoint == ST_GUIDE_POINT) {
                tmapData.setCurTBTName(cdata);
            } else if (this.stGuidePoint == ST_GUIDE_POINT_NEXT) {
                tmapData.setNextTBTName(cdata);
            }
            // The main text closes the guide point block, so inside stGuidePoint or
            // stGuidePointNext it must come after nTBTDist and nTBTTurnType; any values that
            // follow it are dropped until the next block opens.
            this.stGuidePoint = ST_GUIDE_NONE;
        } else if (this.position.equals("bLane")) {
            tmapData.setLane(Boolean.parseBoolean(cdata));
        } else if (this.position.equals("nLaneDist")) {
            value = Integer.valueOf(cdata);
            tmapData.setLaneDis(value);
        } else if (this.position.equals("nLaneCount")) {
            value = Integer.valueOf(cdata);
            tmapData.setLaneCount(value);
        } else if (this.position.equals("nLaneTurnInfo")) {
            value = Integer.valueOf(cdata);
            // Each text item read while position stays nLaneTurnInfo is appended, so items 1, 2
            // and 4 give the list [1, 2, 4].
            tmapData.addLaneTurnInfo(value);
        } else if (this.position.equals("nLaneEtcInfo")) {
            value = Integer.valueOf(cdata);
            tmapData.addLaneEtcInfo(value);
        } else if (this.position.equals("nLaneAvailable")) {
            value = Integer.valueOf(cdata);
            tmapData.addLaneAvailable(value);
        } else if (this.position.equals("bSDI")) {
            tmapData.setSDI(Boolean.parseBoolean(cdata));
        } else if (this.position.equals("nSdiType")) {
            value = Integer.valueOf(cdata);
            tmapData.setSdiType(value);
        } else if (this.position.equals("nSdiDist")) {
            value = Integer.valueOf(cdata);
            tmapData.setSdiDist(value);
        } else if (this.position.equals("nSdiID")) {
            value = Integer.valueOf(cdata);
            tmapData.setSdiID(value);
        } else if (this.position.equals("nSdiSpeedLimit")) {
            value = Integer.valueOf(cdata);
            tmapData.setSdiSpeedLimit(value);
        } else if (this.position.equals("bSdiBlockSection")) {
            tmapData.setSdiBlockSection(Boolean.parseBoolean(cdata));
        } else if (this.position.equals("nSdiBlockDist")) {
            value = Integer.valueOf(cdata);
            tmapData.setSdiBlockDist(value);
        } else if (this.position.equals("nSdiBlockSpeed")) {
            value = Integer.valueOf(cdata);
            tmapData.setSdiBlockSpeed(value);
        }
    }

    /**
     * Returns the live instance the handler writes to, so scalar values from an earlier parse
     * remain until a later parse overwrites them.
     */
    public TmapData getTmapData() {
        return tmapData;
    }
}
