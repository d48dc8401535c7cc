// Stand-in for the TMAP EDC SDK's BaseResponse (not served by any registry).
package com.skt.tmap.standard.network;

/**
 * Reply of the EDC server, read by XStream from
 * &lt;response&gt;&lt;errorStatus&gt;...&lt;/errorStatus&gt;&lt;responseResult&gt;...&lt;/responseResult&gt;&lt;/response&gt;.
 * The field names are the XML element names.
 */
public class BaseResponse {
    private ErrorStatus errorStatus;

    // Declared as ResponseResult so that Requester's default implementation picks the request's
    // result class.
    private ResponseResult responseResult;

    public ErrorStatus getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(ErrorStatus errorStatus) {
        this.errorStatus = errorStatus;
    }

    public ResponseResult getResponseResult() {
        return responseResult;
    }

    public void setResponseResult(ResponseResult responseResult) {
        this.responseResult = responseResult;
    }

    /**
     * Result code of a reply; 200 means success.
     */
    public static class ErrorStatus {
        private int errorCode;
        private String errorMessage;

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Marker type of every request's result class.
     */
    public interface ResponseResult {
    }
}
