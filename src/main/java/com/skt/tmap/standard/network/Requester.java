/*
 * Runs one HTTP POST to the EDC server as an Android AsyncTask and reports each stage to a
 * RequestCallback on the UI thread. doInBackground turns the BaseRequest into XML with XStream and
 * may SEED-encrypt it. It then posts it to the release or development base URL plus the request's
 * service name. The reply is either parsed from XML into a BaseResponse or streamed into the file
 * given to setFilePath. Transport and HTTP failures are kept in connectionErrorCode and
 * connectionErrorMessage, which onPostExecute reports when no response object was built.
 */
package com.skt.tmap.standard.network;

import android.os.AsyncTask;
import android.util.Log;

import com.skt.tmap.standard.network.request.CertificationRequest;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

public final class Requester extends AsyncTask<BaseRequest, Integer, BaseResponse> {
    /**
     * Base URLs; doInBackground appends getServiceName() to whichever one isDevelopConnection
     * selects.
     */
    private static final String API_SERVER_URL = "http://service.example/edc/";
    private static final String API_SERVER_DEVELOP_TEST_URL = "http://dev.service.example/edc/";
    
    private static final String SEED_PUB_KEY = "SEED_KEY_HERE___";
    /**
     * The round keys are derived once, when the class loads, and every instance shares them to
     * encrypt request bodies that ask for encryption.
     */
    private static final int[] SEED_KEY = SeedUtil.getSeedRoundKey(SEED_PUB_KEY);
    
    private RequestCallback requestCallback;
    
    /**
     * Static, so SetEnableDevelopServer switches the server for every later Requester in the
     * process, and it also turns printLog output on or off.
     */
    private static boolean isDevelopConnection = false;
    
    /**
     * Kept as a field so that onCancelled, on the UI thread, can disconnect a connection that
     * doInBackground is still using.
     */
    private HttpURLConnection urlConnection = null;
    private String filePath = null;
    /**
     * These defaults are what onPostExecute reports when no BaseResponse was built. They stay at
     * -1 and the delay message unless a non-200 HTTP status, or a network failure on a
     * CertificationRequest, overwrites them.
     */
    private int connectionErrorCode = -1;
    private String connectionErrorMessage = "서비스 지연";
    
    public Requester(RequestCallback requestCallback) {
        this.requestCallback = requestCallback;
    }

    /**
     * Runs on the UI thread before doInBackground and passes this task to the callback, so the
     * caller can cancel it.
     */
    @Override
    protected void onPreExecute() {
        if (requestCallback != null) {
            requestCallback.onStart(this);
        }
    }

    @Override
    protected BaseResponse doInBackground(BaseRequest... params) {
        // Only the first argument is used; any further requests given to execute are ignored.
        BaseRequest request = params[0];
        if(request == null) {
            return null;
        }
        
        BaseResponse response = null;
        
        String requestString = GetRequestString(request);
        try {
            if (requestString != null) {
                printLog("TmapEDC", requestString);

                // 필요 시 request의 content를 암호화 처리 한다.
                if (request.isEncryptionNeeded()) {
                    // The encrypted string replaces the XML before getBytes, so the server
                    // receives only the ciphertext, encoded with the platform default charset.
                    requestString = SeedUtil.getSeedEncrypt(requestString, SEED_KEY);
                }

                printLog("TmapEDC", isDevelopConnection ? API_SERVER_DEVELOP_TEST_URL : API_SERVER_URL);
                // PostRequest has already written the whole body; the connection comes back still
                // open so the reply can be read below.
                urlConnection = PostRequest((isDevelopConnection ? API_SERVER_DEVELOP_TEST_URL : API_SERVER_URL)
                        + request.getServiceName(),
                        request.getMimeType(),
                        requestString.getBytes());
            } else {
                printLog("TmapEDC", "Fail to create request string.");
            }

            // Stays null when the request string could not be built, which leaves response null
            // and the default error for onPostExecute.
            if (urlConnection != null) {
                // 파일 패스 변수값이 null이면 일반 String 기반의 Response 전송으로 처리 한다.
                if (filePath == null) {
                    printLog("TmapEDC", "normal response");
                    String responseStringBody = GetResponseMessage(urlConnection, request.getMimeType(), Requester.this);

                    if (responseStringBody != null) {
                        printLog("TmapEDC", "normal response success");
                        // 테스트용 개발 서버 응답의 경우에는 response Log를 출력한다.
                        printLog("TmapEDC", responseStringBody);

                        // The body becomes a BaseResponse whose own ErrorStatus decides success in
                        // onPostExecute, even though HTTP itself already returned 200.
                        response = GetResonse(request.getResponseResultClass(), responseStringBody);
                        
                    } else {
                        printLog("TmapEDC", "normal response fail");
                    }
                } else {
                    printLog("TmapEDC", "file response");
                    // File mode has no XML to parse; success is signalled by the made-up 200
                    // response from GetDummyCompleteResponse.
                    boolean isSuccess = GetResponseFile(urlConnection, request.getMimeType(), Requester.this);
                    
                    if (isSuccess) {
                        printLog("TmapEDC", "file response success");
                        response = GetDummyCompleteResponse();
                        
                    } else {
                        printLog("TmapEDC", "file response fail");
                    }
                }
            } else {
                printLog("TmapEDC", "Fail to create url connection.");
            }
            
        } catch (ConnectTimeoutException e) {
            printLog("TmapEDC",  "connection time out");
            // 접속 타임아웃의 경우에는 APP Server 인증을 실패 처리하고, 디폴트 모드로 처리 되도록 한다.
            if (request instanceof CertificationRequest) {
                // 999 is the code that TmapEDCApi.RequestAuthorization treats as a connection
                // failure, answering it with a default authorization. Other request types keep the
                // -1 default.
                setHttpError(999, "");
            }
            
        } catch (SocketTimeoutException e) {
            printLog("TmapEDC", "socket time out");
            // 읽기 타임아웃의 경우에는 APP Server 인증을 실패 처리하고, 디폴트 모드로 처리 되도록 한다.
            if (request instanceof CertificationRequest) {
                setHttpError(999, "");
            }
            
        } catch (SocketException e) {
            printLog("TmapEDC", "socket connect or setting exception");
            // 접속 타임아웃외 소켓 관련 장애의 경우에는 APP Server 인증을 실패 처리하고, 디폴트 모드로 처리 되도록 한다.
            if (request instanceof CertificationRequest) {
                // Any other socket failure on a certification request gets the same 999 code, with
                // an empty message.
                setHttpError(999, "");
            }
            
        } catch (Exception e) {
            // Here the error fields keep whatever an earlier step set, or their defaults.
            printLog("TmapEDC", "other exception occurred : " + e.getMessage());
            
        } finally {
            // Runs on every path, including after a cancel, where onCancelled may already have
            // disconnected.
            if (urlConnection != null) {
                // 예외 상황마다 각각 disconnect를 호출하기 보다는 여기서 한번에 처리한다.
                urlConnection.disconnect();
            }
        }
        
        // 응답 처리 결과를 반환 한다.
        return response;
    }
    
    @Override
    protected void onProgressUpdate(Integer... params) {
        if (requestCallback != null) {
            float progress = 0.0f;
            
            if (params[0] != null && params[1] != null) {
                // Percentage of bytes read so far against the File-Length header value; for
                // example, 2048 of 8192 gives 25.0.
                progress = (params[0].intValue() / (float) params[1].intValue()) * 100.0f;
            }
            
            requestCallback.onProgress(progress);
        }
    }
    
    @Override
    protected void onPostExecute(BaseResponse response) {
        if (requestCallback != null) {
            if (response != null) {
                BaseResponse.ErrorStatus errorStatus = response.getErrorStatus();
                // A parsed response counts as success only when its ErrorStatus code is 200; any
                // other server code and message go to onFail.
                if (errorStatus.getErrorCode() == 200) {
                    requestCallback.onComplete(response.getResponseResult());
                } else {
                    requestCallback.onFail(errorStatus.getErrorCode(), errorStatus.getErrorMessage());
                }
            } else {
                // No response object was built, so the transport or HTTP error recorded during
                // doInBackground is reported.
                requestCallback.onFail(connectionErrorCode, connectionErrorMessage);
            }
        }
    }
    
    @Override
    protected void onCancelled() {
        if (requestCallback != null) {
            requestCallback.onCancel();
        }
        
        if (urlConnection != null) {
            // 백그라운드 작업이 끝나기 전이라도 연결을 먼저 끊는다.
            urlConnection.disconnect();
        }
    }
    
    /**
     * A non-null path switches doInBackground to streaming a binary reply into that file, so it
     * must be set before execute.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    
    private void setHttpError(int errorCode, String errorMessage) {
        this.connectionErrorCode = errorCode;
        this.connectionErrorMessage = errorMessage;
    }

    public static void SetEnableDevelopServer(boolean enable) {
        isDevelopConnection = enable;
    }
    
    private static String GetRequestString(BaseRequest request) {
        // Each request field becomes an XML element under a root element named request. Transient
        // fields, such as mimeType and needEncryption in BaseRequest, are skipped by XStream.
        XStream xstream = new XStream(new DomDriver());
        xstream.alias("request", request.getClass());
        
        return xstream.toXML(request);
    }
    
    private static BaseResponse GetResonse(Class<?> responseResultType, String message) {
        // Parsing starts with no permitted types and then allows only nulls, primitives, arrays,
        // String, the two response classes, collections, maps and types under the network package.
        XStream xstream = new XStream(new PureJavaReflectionProvider());
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.addPermission(ArrayTypePermission.ARRAYS);
        xstream.allowTypes(new Class[]{String.class, BaseResponse.class, responseResultType});
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypeHierarchy(Map.class);
        xstream.allowTypesByWildcard(new String[]{"com.skt.tmap.standard.network.**"});
        xstream.alias("response", BaseResponse.class);
        // A field declared as BaseResponse.ResponseResult is built as the request's own result
        // class when the XML names no class for it.
        xstream.addDefaultImplementation(responseResultType, BaseResponse.ResponseResult.class);
        return (BaseResponse) xstream.fromXML(message);
    }
    
    // 파일 다운로드 성공 시 전달할 성공 응답을 생성한다.
    private static BaseResponse GetDummyCompleteResponse() {
        // Used only after a completed file download, so onPostExecute sees code 200 and calls
        // onComplete with an empty anonymous ResponseResult.
        BaseResponse response = new BaseResponse();
        
        BaseResponse.ErrorStatus errorStatus = new BaseResponse.ErrorStatus();
        errorStatus.setErrorCode(200);
        errorStatus.setErrorMessage("통신 성공");
        response.setErrorStatus(errorStatus);
        
        response.setResponseResult(new BaseResponse.ResponseResult() {
        });
        
        return response;
    }
    
    private static HttpURLConnection PostRequest(String urlAddress, MimeType mimeType, byte[] bytes)
            throws MalformedURLException, ProtocolException, SocketTimeoutException, ConnectTimeoutException, IOException {
        // start http connection.
        final URL url = new URL(urlAddress);
        // openConnection does not reach the server yet; the 10-second connect timeout applies when
        // getOutputStream opens the socket.
        final HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();

        //connection
        httpConnection.setConnectTimeout(10000); // 서버에 10초간 접속을 시도해 본다. 만일 접속이 실패하면 타임아웃 처리 한다.

        // request
        httpConnection.setRequestMethod("POST");
        httpConnection.setRequestProperty("User-Agent", "Android");
        httpConnection.setRequestProperty("Cache-Control", "no-cache");
        httpConnection.setRequestProperty("Accept", mimeType.getValue());

        httpConnection.setRequestProperty("Connection", "close");
        httpConnection.setRequestProperty("Content-Type", mimeType.getValue());
        httpConnection.setRequestProperty("Content-Length", String.valueOf(bytes.length));

        httpConnection.setDoOutput(true);
        httpConnection.setDoInput(true);
        // Fixed-length streaming sends the body without buffering it and expects exactly
        // bytes.length bytes, which the single write below provides.
        httpConnection.setFixedLengthStreamingMode(bytes.length);
        // This write opens the connection and sends the body; the caller then reads the reply
        // through GetResponseMessage or GetResponseFile.
        httpConnection.getOutputStream().write(bytes);

        return httpConnection;
    }
    
    private static String GetResponseMessage(HttpURLConnection urlConnection, MimeType mimeType, Requester requester) throws SocketTimeoutException, ConnectTimeoutException, IOException {
        if(urlConnection == null || mimeType == null || requester == null) {
            return null;
        }
        
        printLog("TmapEDC", "http response code : " + urlConnection.getResponseCode());
        
        // 정상 응답 처리의 경우, 지정된 mimetype에 맞는 데이터를 String 형태로 반환해 준다.
        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            // Only a 200 status with a non-binary MIME type yields a body. A 200 with Binary
            // returns null and leaves the error fields as they were.
            if (!mimeType.equals(MimeType.Binary)) {
                // The File-Length header, or 0 when it is missing, is used only as the progress
                // denominator; reading goes on until the stream ends either way.
                int contentLength = urlConnection.getHeaderFieldInt("File-Length", 0);
                // Decoded with the platform default charset.
                String responseStringBody = new String(GetBodyContent(urlConnection, contentLength, requester));

                return responseStringBody;
            }
        }
        // 비정상 응답 처리의 경우, http response code를 처리 한다.
        else {
            // A non-200 status replaces the default error, so onPostExecute reports, for example,
            // 500 with the server's reason phrase.
            requester.setHttpError(urlConnection.getResponseCode(), urlConnection.getResponseMessage());
        }
        
        return null;
    }
    
    private static boolean GetResponseFile(HttpURLConnection urlConnection, MimeType mimeType, Requester requester) throws SocketTimeoutException, ConnectTimeoutException, IOException {
        if(urlConnection == null || mimeType == null || requester == null) {
            return false;
        }
        
        printLog("TmapEDC", "http response code : " + urlConnection.getResponseCode());
        
        // 정상 응답 처리의 경우, 모든 응답 처리가 완료 될때 파일로 저장 완료 처리를 해서 알려준다.
        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            // The file path is used only when the request declares a Binary MIME type; any other
            // type reports the download as failed.
            if (mimeType.equals(MimeType.Binary)) {
                int contentLength = urlConnection.getHeaderFieldInt("File-Length", 0);
                
                return WriteBodyContent(urlConnection, contentLength, requester.filePath, requester);
            }
        }
        // 비정상 응답 처리의 경우, http response code를 처리 한다.
        else {
            requester.setHttpError(urlConnection.getResponseCode(), urlConnection.getResponseMessage());
        }
        
        return false;
    }
    
    private static byte[] GetBodyContent(HttpURLConnection urlConnection, int contentLength, Requester requester) throws SocketTimeoutException, ConnectTimeoutException, IOException {
        if (urlConnection == null) {
            return null;
        }
        
        printLog("TmapEDC", "process to get body content");
        
        InputStream inputStream = urlConnection.getInputStream();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        
        try {
            int readBytes = 0;
            int elapsedBytes = 0;
            
            byte[] buffer = new byte[4096];
            
            // Reads in 4 KB chunks until the stream ends and publishes running totals for
            // onProgressUpdate. A cancel stops the loop, and the bytes read so far are returned.
            while ((readBytes = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, readBytes);
                elapsedBytes += readBytes;
                
                if (requester != null) {
                    requester.publishProgress(elapsedBytes, contentLength);
                    if (requester.isCancelled()) {
                        break;
                    }
                }
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            
            byteArrayOutputStream.close();
        }
        
        return byteArrayOutputStream.toByteArray();
    }
    
    private static boolean WriteBodyContent(HttpURLConnection urlConnection, int contentLength, String filePath, Requester requester) throws SocketTimeoutException, ConnectTimeoutException, IOException {
        if (urlConnection == null) {
            return false;
        }
        
        printLog("TmapEDC", "process to write body content");
        
        if (filePath == null) {
            return false;
        }
        
        File outputFile = new File(filePath);
        // Any file already at the path is removed, so the download writes into a fresh file.
        if (outputFile.exists()) {
            outputFile.delete();
        }
        
        InputStream inputStream = urlConnection.getInputStream();
        FileOutputStream fileOutputStream = null;
        FileChannel fileChannel = null;
        
        try {
            outputFile.createNewFile();
            
            fileOutputStream = new FileOutputStream(outputFile);
            fileChannel = fileOutputStream.getChannel();
            
            int readBytes = 0;
            int elapsedBytes = 0;
            
            byte[] buffer = new byte[4096];
            
            while ((readBytes = inputStream.read(buffer)) != -1) {
                // Only the readBytes just filled are wrapped, so a short final chunk writes no
                // leftover bytes from the previous read.
                fileChannel.write(ByteBuffer.wrap(buffer, 0, readBytes));
                
                elapsedBytes += readBytes;
                
                if (requester != null) {
                    requester.publishProgress(elapsedBytes, contentLength);
                    if (requester.isCancelled()) {
                        break;
                    }
                }
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            
            if (fileChannel != null) {
                fileChannel.close();
            }
            
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
        
        // Also returns true when the loop stopped on cancel; for a cancelled task onPostExecute is
        // not called, so the callback sees only onCancel.
        return true;
    }
    
    private static void printLog(String tag, String msg) {
        // Logs only while the development server is selected, and does so at error level.
        if(isDevelopConnection) {
            Log.e(tag, msg);
        }
    }
}
