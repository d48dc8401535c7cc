/*
 * Describes one call to the getCertification service. It gives the base request a service name, a
 * response class and an encryption setting, and it holds the identifying values a caller sets
 * beforehand. onInitialize turns needEncryption on, getResponseResultClass names
 * CertificationResponse, and getServiceName returns a fixed string.
 */
package com.skt.tmap.standard.network.request;

import com.skt.tmap.standard.network.BaseRequest;
import com.skt.tmap.standard.network.response.CertificationResponse;

/**
 * 디바이스 인증 요청
 *
 */
public final class CertificationRequest extends BaseRequest {

	private static final String SERVICE_NAME = "getCertification?";

	private int serviceCode;

	private String companyCode;

	private String modelCode;

	private String certificationCode;

	private String deviceUniqueCode;

	/**
	 * Held as a String rather than a boolean, so the value is kept as whatever text the caller
	 * sets.
	 */
	private String forceLogin;

	@Override
	protected void onInitialize() {

		// Sets the flag inherited from BaseRequest; this class never reads it itself.
		needEncryption = true;
	}

	@Override
	public Class<?> getResponseResultClass() {

		return CertificationResponse.class;
	}

	@Override
	public String getServiceName() {
        // The returned name includes its trailing question mark unchanged.
        return SERVICE_NAME;
	}

	public int getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(int serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getCompanyCode() {
		return companyCode;
	}

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	public String getModelCode() {
		return modelCode;
	}

	public void setModelCode(String modelCode) {
		this.modelCode = modelCode;
	}

	public String getCertificationCode() {
		return certificationCode;
	}

	public void setCertificationCode(String certificationCode) {
		this.certificationCode = certificationCode;
	}

	public String getDeviceUniqueCode() {
		return deviceUniqueCode;
	}

	public void setDeviceUniqueCode(String deviceUniqueCode) {
		this.deviceUniqueCode = deviceUniqueCode;
	}

	public String getForceLogin() {
		return forceLogin;
	}

	public void setForceLogin(String forceLogin) {
		this.forceLogin = forceLogin;
	}

}
