// Stand-in for the TMAP interlock SDK's AIDL service interface (not served by any registry).
package com.skt.tmap.standard.interlock;

import com.skt.tmap.standard.interlock.IRemoteTmapInterlockCallback;
import com.skt.tmap.standard.interlock.TmapAuthorization;

/**
 * Service the TMAP app exposes as com.skt.tmap.standard.interlock.EDCService. Only the calls the
 * app makes are declared.
 */
interface IRemoteTmapInterlockParcelMsgService {
    boolean getTmapStatus(int type);

    // The name is spelled as the callers spell it.
    void setTmapStauts(int status);

    // Returns the guidance XML, or null when there is none.
    String getTmapInfo(int type);

    boolean checkTmapAuthority(in TmapAuthorization authorization);

    String getTmapVersion();

    void registerTmapCallback(IRemoteTmapInterlockCallback callback);
}
