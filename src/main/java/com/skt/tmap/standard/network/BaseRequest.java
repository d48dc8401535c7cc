package com.skt.tmap.standard.network;

/*
 * Requester를 통해 질의할 데이터 객체들은 반드시 이 클래스를 상속 받아서 관리 해줘야 한다.
 */
public abstract class BaseRequest {
    protected transient MimeType mimeType = MimeType.XML;
    protected transient boolean needEncryption = false;
    
    // 단 한번 인스턴스 멤버 변수에 대해 별도로 설정해야 하면, onInitialize 메소드 재정의해서 사용하면 된다.
    public BaseRequest() {
        onInitialize();
    }
    
    public MimeType getMimeType() {
        return mimeType;
    }
    
    public boolean isEncryptionNeeded() {
        return needEncryption;
    }
    
    // 서버 주소 + getServiceName()로 접속 된다.
    public abstract String getServiceName();
    
    public abstract Class<?> getResponseResultClass();
    
    // 생성자 이외에 초기화가 필요한 멤버 변수들은 이 메소드를 재정의하여 처리 한다.
    protected void onInitialize() {}
}
