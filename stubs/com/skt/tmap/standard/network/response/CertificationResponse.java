// Stand-in for the TMAP EDC SDK's CertificationResponse (not served by any registry).
package com.skt.tmap.standard.network.response;

import com.skt.tmap.standard.network.BaseResponse;

/**
 * Result of the device certification: the end of the interlock contract, "yyyy-MM-dd..." text.
 */
public final class CertificationResponse implements BaseResponse.ResponseResult {
    private String expiredDate;

    public String getExpiredDate() {
        return expiredDate;
    }
}
