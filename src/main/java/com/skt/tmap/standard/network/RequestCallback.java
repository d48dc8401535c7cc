/*
 * Receives each stage of a Requester run: start, progress, and then completion, failure or
 * cancellation.
 */
package com.skt.tmap.standard.network;

public interface RequestCallback {
    void onStart(Requester requester);
    void onComplete(BaseResponse.ResponseResult responseResult);
    void onFail(int errorCode, String error);
    void onCancel();
    void onProgress(float progress);
}
