// Stand-in for the TMAP EDC SDK's FileRequest (not served by any registry).
package com.skt.tmap.standard.network.request;

import com.skt.tmap.standard.network.BaseRequest;
import com.skt.tmap.standard.network.BaseResponse;
import com.skt.tmap.standard.network.MimeType;

/**
 * Asks for an additional file. The reply body is the file itself, which Requester writes to its
 * file path.
 */
public final class FileRequest extends BaseRequest {

    private static final String SERVICE_NAME = "getFile?";

    private int serviceCode;

    private String companyCode;

    private String modelCode;

    private String fileName;

    private String fileVersion;

    @Override
    protected void onInitialize() {

        // Requester writes the body to the file only for a Binary reply.
        mimeType = MimeType.Binary;
    }

    // A file reply is not parsed; Requester builds its result itself.
    @Override
    public Class<?> getResponseResultClass() {
        return BaseResponse.ResponseResult.class;
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    public void setServiceCode(int serviceCode) {
        this.serviceCode = serviceCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }
}
