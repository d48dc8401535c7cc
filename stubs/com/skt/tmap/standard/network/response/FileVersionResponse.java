// Stand-in for the TMAP EDC SDK's file version response (not served by any registry).
package com.skt.tmap.standard.network.response;

import com.skt.tmap.standard.network.BaseResponse;

/**
 * Result of the file version request. Nothing in the app reads it, so it has no fields.
 */
public final class FileVersionResponse implements BaseResponse.ResponseResult {
}
