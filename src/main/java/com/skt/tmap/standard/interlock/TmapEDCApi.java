package com.skt.tmap.standard.interlock;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.skt.tmap.standard.network.AesCrypto;
import com.skt.tmap.standard.network.BaseResponse;
import com.skt.tmap.standard.network.RequestCallback;
import com.skt.tmap.standard.network.Requester;
import com.skt.tmap.standard.network.request.CertificationRequest;
import com.skt.tmap.standard.network.request.FileRequest;
import com.skt.tmap.standard.network.request.FileVersionRequest;
import com.skt.tmap.standard.network.request.PromotionRequest;
import com.skt.tmap.standard.network.response.CertificationResponse;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * TMAP ECD API 접근 인터페이스 클래스 
 * 연동 API
 * 1. SetServerType : 개발, 상용을 입력한다.
 * 2. RequestAuthorization : Tmap 연동에 필요한 제품 및 단말에 대한 인증데이터를 요청한다.
 * 3. RequestPromotion : 프로모션 정보를 요청한다.
 * 4. RequestFileVersion : Tmap 연동에 필요한 추가적인 파일에 대한 버전을 요청한다.
 * 5. RequestFileDownload : Tmap 연동에 필요한 추가적인 파일에 대한 다운로드를 요청한다.
 */
public final class TmapEDCApi {
    // AES 암호화 키
    private static final String CRYPTO_KEY = "CRYPTO_KEY_HERE_";
    // 전화번호 숫자를 문자로 치환하는 테이블
    private static final Map<Character, Character> LINE_NUM_CRYPTO_MAP;
    
    static {
        Map<Character, Character> aMap = new HashMap<Character, Character>();
        aMap.put('0', 'p');
        aMap.put('1', 'q');
        aMap.put('2', 'w');
        aMap.put('3', 'e');
        aMap.put('4', 'r');
        aMap.put('5', 't');
        aMap.put('6', 'y');
        aMap.put('7', 'u');
        aMap.put('8', 'i');
        aMap.put('9', 'o');
        LINE_NUM_CRYPTO_MAP = Collections.unmodifiableMap(aMap);
    }

    /**
     * ECD 제휴 서버 타입 값
     */
    public static enum ServerType {
        Release,
        Develop
    };
    
    /**
     * 인증 요청 결과를 전달받는 콜백
     */
    public interface AuthorizationCallback {
        void onCancel();
        void onComplete(TmapAuthorization authorization);
        void onFail(int errorCode, String error);
        void onProgress(float progress);
        void onStart(Requester requester);
    }
    
    /**
     * 제품/독립 단말에 대한 인증 요청 파라미터를 정의 할 수 있는 클래스
     */
    public final static class AuthorizationData {
        public int serviceType; // 서비스 타입(서비스 구분 코드). 참조 : 서비스 구분 코드표
        public int manufacturerType; // 제조사 타입. 참조 : 제조사 구분 코드표
        public String modelName; // 모델명
        public String serialNo; // 시리얼 번호(인증 코드). 독립 앱 : 없음, 산업용 단말 : 어플리케이션 시작 날짜
        public boolean isForceLogin; // 강제 재 로그인 여부(true : 재 로그인, false : 로그인을 유지)
    }
    
    /**
     * 프로모션 요청 파라미터를 정의 할 수 있는 클래스
     */
    public final static class PromotionData {
        public int serviceType; // 서비스 구분. 참조 : 서비스 구분 코드표
        public int manufacturerType; // 제조사 타입. 참조 : 제조사 구분 코드표
        public String modelName; // 모델명
        public String serialNo; // 시리얼 번호(인증 코드). 독립 앱 : 없음, 산업용 단말 : 어플리케이션 시작 날짜
    }
    
    /**
     * 파일버전 요청 파라미터를 정의 할 수 있는 클래스
     */
    public final static class FileVersionData {
        public int serviceType; // 서비스 구분. 참조 : 서비스 구분 코드표
        public int manufacturerType; // 제조사 타입. 참조 : 제조사 구분 코드표
        public String modelName; // 모델명
        public String fileName; // 업데이트하고자 하는 파일명
    }
    
    /**
     * 파일다운로드 요청 파라미터를 정의 할 수 있는 클래스
     */
    public final static class FileDownloadData {
        public int serviceType; // 서비스 구분. 참조 : 서비스 구분 코드표
        public int manufacturerType; // 제조사 타입. 참조 : 제조사 구분 코드표
        public String modelName; // 모델명 
        public String fileName; // 업데이트하고자 하는 파일명
        public String fileVersion; // 업데이트하고자 하는 파일 버전
    }
    
    /**
     * ECD 제휴 서버에 대한 접속 타입을 Release, Develop 서버로 지정한다.<BR>
     * 서버 지정은 앱 실행 주기 중 단 한번 설정 해 주면 끝까지 유지 된다.
     * @param type : Develop / Release 서버 타입 설정
     */
    public static void SetServerType(final ServerType type) {
        if (type == ServerType.Develop) {
            Requester.SetEnableDevelopServer(true);
            
        } else if (type == ServerType.Release) {
            Requester.SetEnableDevelopServer(false);
        }
    }
    
    /**
     * 제품/독립 단말에 대한 인증 요청 <BR>
     * - 해당 인증 요청은 Tmap 연동 사용 권한을 부여하기 위함이며 그에 대한 결과를 되돌려 준다.
     * @param context : Android SDK에서 제공하는 Context 객체
     * @param data : 인증 요청 데이터
     * @param callback : 요청에 대한 응답 처리 콜백
     */
    public static void RequestAuthorization(final Context context, final AuthorizationData data, final AuthorizationCallback callback) {
        if (data == null) {
            return;
        }
        
        final String packageName = context.getPackageName();
        
        final CertificationRequest request = new CertificationRequest();
        request.setServiceCode(data.serviceType);
        request.setCompanyCode(Integer.toString(data.manufacturerType));
        request.setModelCode(data.modelName);
        request.setCertificationCode(
                data.serviceType == 4 || data.serviceType == 5
                ? packageName
                : data.serialNo);
        
        try {
            request.setDeviceUniqueCode(AesCrypto.encrypt(packageName + GetEncryptedPhoneNumber(context), CRYPTO_KEY));
        } catch (Exception e) {
            // Ignore this fail.
        }
        
        request.setForceLogin(data.isForceLogin ? "Y" : "N");
        
        new Requester(new RequestCallback() {
            @Override
            public void onStart(Requester requester) {
                if (callback != null) {
                    callback.onStart(requester);
                }
            }
            
            @Override
            public void onComplete(BaseResponse.ResponseResult responseResult) {
                if (callback == null) {
                    return;
                }
                
                if(null != responseResult && responseResult instanceof CertificationResponse) {
                    TmapAuthorization authorization = getAuthObject(((CertificationResponse) responseResult).getExpiredDate());
                    if(authorization != null) {
                        callback.onComplete(authorization);
                    } else {
                        callback.onFail(-1, "인증 객체 생성 실패");
                    }
                } else {
                    callback.onFail(-1, "응답 객체 생성 실패");
                }
            }
            
            @Override
            public void onFail(int errorCode, String error) {
                if (callback != null) {
                    // 접속 이슈로 인증 요청 실패(999) 시, 디폴트 인증을 생성해 준다.
                    if (errorCode == 999) {
                        // 디폴트 인증키의 유효기간은 9999년 12월 31일로 처리 한다.
                        TmapAuthorization authorization = getAuthObject(null);
                        if(authorization != null) {
                            callback.onComplete(authorization);
                        } else {
                            callback.onFail(-1, "인증 객체 생성 실패");
                        }
                    } else {
                        callback.onFail(errorCode, error);
                    }
                }
            }
            
            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
            
            @Override
            public void onProgress(float progress) {
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }
            
            private TmapAuthorization getAuthObject(String expiredDate) {
                TmapAuthorization authorization = null;
                
                try {
                    Constructor<TmapAuthorization> constructor = TmapAuthorization.class.getDeclaredConstructor();
                    if (constructor != null) {
                        constructor.setAccessible(true);
                        authorization = constructor.newInstance();
                    }
                    
                    if (authorization != null) {
                        for (Field field : TmapAuthorization.class.getDeclaredFields()) {
                            field.setAccessible(true);

                            // 현재는 One Key만 가능하다.
                            if (field.getName().equals("keyLength")) {
                                field.setInt(authorization, 1);
                            }

                            // One Key만 가능하다.
                            else if (field.getName().equals("minKeys")) {
                                field.set(authorization, new String[]{CRYPTO_KEY});
                            }

                            // One Key만 가능하다.
                            else if (field.getName().equals("maxKeys")) {
                                field.set(authorization, new String[]{CRYPTO_KEY});
                            }

                            // 연동계약기간을 유효기간으로 설정한다.
                            else if (field.getName().equals("validDates")) {
                                field.set(authorization, new String[]{
                                        expiredDate != null
                                        ? expiredDate.substring(0, 10).replace("-", "")
                                        : "99991231"
                                });
                            }

                            // 현재 키 정보를 설정한다.
                            else if (field.getName().equals("currentKey")) {
                                field.set(authorization, CRYPTO_KEY);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Ignore this fail.
                }
                
                return authorization;
            }
        }).execute(request);
    }
    
    /**
     * 프로모션 요청
     * @param context : Android SDK에서 제공하는 Context 객체
     * @param data : 요청 데이터
     * @param callback : 요청에 대한 응답 처리 콜백
     */
    public static void RequestPromotion(final Context context, final PromotionData data, final RequestCallback callback) {
        if(data == null) {
            return;
        }
        
        final String packageName = context.getPackageName();
        
        final PromotionRequest request = new PromotionRequest();
        request.setServiceCode(data.serviceType);
        request.setCompanyCode(Integer.toString(data.manufacturerType));
        request.setModelCode(data.modelName);
        request.setCertificationCode(
                data.serviceType == 4 || data.serviceType == 5
                ? packageName
                : data.serialNo);
        
        try {
            request.setDeviceUniqueCode(AesCrypto.encrypt(packageName + GetEncryptedPhoneNumber(context), CRYPTO_KEY));
        } catch (Exception e) {
            // Ignore this fail.
        }
        
        new Requester(callback).execute(request);
    }
    
    /**
     * 파일 버전 요청<BR>
     * Tmap 연동에 필요한 추가적인 파일에 대한 버전 정보를 요청한다.
     * @param data : 요청 데이터
     * @param callback : 요청에 대한 응답 처리 콜백
     */
    public static void RequestFileVersion(final FileVersionData data, final RequestCallback callback) {
        if(data == null) {
            return;
        }
        
        final FileVersionRequest request = new FileVersionRequest();
        request.setServiceCode(data.serviceType);
        request.setCompanyCode(Integer.toString(data.manufacturerType));
        request.setModelCode(data.modelName);
        request.setFileName(data.fileName);
        new Requester(callback).execute(request);
    }
    
    /**
     * 파일 다운로드 요청<BR>
     * 실제 파일이 생성 되야 하는 위치 정보는 파라미터로 받아서 적용한다.
     * @param filePath : 다운로드 파일에 대한 생성 위치
     * @param data : 요청 데이터
     * @param callback : 요청에 대한 응답 처리 콜백
     */
    public static void RequestFileDownload(final String filePath, final FileDownloadData data, final RequestCallback callback) {
        if(data == null) {
            return;
        }
        
        final FileRequest request = new FileRequest();
        request.setServiceCode(data.serviceType);
        request.setCompanyCode(Integer.toString(data.manufacturerType));
        request.setModelCode(data.modelName);
        request.setFileName(data.fileName);
        request.setFileVersion(data.fileVersion);
        
        final Requester requester = new Requester(callback);
        requester.setFilePath(filePath);
        requester.execute(request);
    }
    
    private static String GetEncryptedPhoneNumber(final Context context){
        final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        final String phoneNumber = telephonyManager.getLine1Number();
        String encryptedPhoneNumber = "";

        if(phoneNumber != null && phoneNumber.trim().length() > 0) {
            String refinedPhoneNumber = phoneNumber.startsWith("+82")
                    ? "0" + phoneNumber.substring(3)
                    : phoneNumber;
            
            // 번호 앞/뒤 자리를 바꾼 뒤 각 숫자를 문자로 치환한다.
            if(refinedPhoneNumber.length() > 10) {
                refinedPhoneNumber = refinedPhoneNumber.substring(7) + refinedPhoneNumber.substring(3, 7);
            } else {
                refinedPhoneNumber = refinedPhoneNumber.substring(6) + refinedPhoneNumber.substring(3, 6);
            }
            
            final int lineNumberLength = refinedPhoneNumber.length();
            for (int i = 0; i < lineNumberLength; i++) {
                encryptedPhoneNumber += LINE_NUM_CRYPTO_MAP.get(Character.valueOf(refinedPhoneNumber.charAt(i)));
            }
        }
        return encryptedPhoneNumber;
    }
}
