// Stand-in for the TMAP EDC SDK's FileVersionRequest (not served by any registry).
package com.skt.tmap.standard.network.request;

import com.skt.tmap.standard.network.BaseRequest;
import com.skt.tmap.standard.network.response.FileVersionResponse;

/**
 * Asks for the version of an additional file. Sent as plain XML (not encrypted).
 */
public final class FileVersionRequest extends BaseRequest {

    private static final String SERVICE_NAME = "getFileVersion?";

    private int serviceCode;

    private String companyCode;

    private String modelCode;

    private String fileName;

    @Override
    public Class<?> getResponseResultClass() {
        return FileVersionResponse.class;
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
}
