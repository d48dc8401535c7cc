// Stand-in for the TMAP interlock SDK's AIDL callback interface (not served by any registry).
package com.skt.tmap.standard.interlock;

import com.skt.tmap.standard.interlock.TmapAudioData;

/**
 * Callback the app registers with the TMAP service: audio data and pushed guidance XML.
 */
interface IRemoteTmapInterlockCallback {
    void onTmapAudioCallback(in TmapAudioData tmapAudioData);

    void onTmapRGCallback(String tmaoString);
}
