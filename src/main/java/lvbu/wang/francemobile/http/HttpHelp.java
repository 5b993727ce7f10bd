/*
 * Sends form-encoded POST requests and turns failures into sentinel strings defined in
 * JsonMessage. getData, through httpPost, targets the web-service root, and httpPost1 targets the
 * CDN root. Both turn every parameter into a string, optionally add an authCode field, then call
 * httpPostIn, which builds the body with getRequestData and reads the reply with getBytes. Callers
 * use checkSource to tell a real body from a sentinel and source2Message to turn a sentinel into a
 * localised message. Each call blocks the calling thread until the response or a timeout.
 */
package lvbu.wang.francemobile.http;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.bean.JsonMessage;
import lvbu.wang.francemobile.engine.ServerConfig;
import lvbu.wang.francemobile.ping.utils.L;

public class HttpHelp {

    private static final String TAG="HttpHelp";

    /**
     * Returns either the raw response body or one of the sentinels HttpNotFund, ResponseWrong or
     * Error produced in httpPostIn.
     */
    public static String getData(String path,Map<String, Object> maps,boolean appAuthCode ,Context context) {
        String json = httpPost(path,maps,appAuthCode,context);
        return json;
    }
    /**
     * Returns false when s equals any of eight JsonMessage sentinels and true for anything else. A
     * null s throws inside the try, is reported to Bugly, and also yields false.
     */
    public static boolean checkSource(String s){
        try {
            if (s.equals(JsonMessage.HttpNotFund)) {
                return false;
            } else if (s.equals(JsonMessage.ResponseWrong)) {
                return false;
            } else if (s.equals(JsonMessage.FailString)) {
                return false;
            } else if (s.equals(JsonMessage.MalfError)) {
                return false;
            } else if (s.equals(JsonMessage.ProtocolError)) {
                return false;
            } else if (s.equals(JsonMessage.IOError)) {
                return false;
            } else if (s.equals(JsonMessage.Error)) {
                return false;
            } else if (s.equals(JsonMessage.Null)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            return false;
        }
    }
    /**
     * 生成蓝牙连接地址凭证
     */
    public static String makeMotorCommandAddressId(long imei,String permission){
        // The parts are joined as text, not added. For example, imei 123 with permission "A" at
        // millisecond time 5000 gives "123A5000".
        return ( imei+permission+new Date().getTime());
    }

    /**
     * 转换错误报文
     */
    public static String source2Message(Context myActivity,String s){
        // Matching here ignores case, unlike checkSource. Any text not matched, ProtocolError
        // included, reaches the last branch, which only strips double quotes, so "\"bad key\""
        // becomes bad key. A null s throws NullPointerException.
        String error;
        if (s.equalsIgnoreCase(JsonMessage.FailString)) {
            error = myActivity.getResources().getString(R.string.toast_comm_httpFail);
        } else if (s.equalsIgnoreCase(JsonMessage.MalfError)) {
            error = myActivity.getString(R.string.toast_comm_malfError);
        } else if (s.equalsIgnoreCase(JsonMessage.IOError)) {
            error = myActivity.getString(R.string.toast_comm_ioError);
        } else if (s.equalsIgnoreCase(JsonMessage.Error)){
            error = myActivity.getResources().getString(R.string.toast_comm_httpError);
        }else if (s.equalsIgnoreCase(JsonMessage.Null)) {
            error = myActivity.getResources().getString(R.string.toast_comm_httpNull);
        } else if (s.equalsIgnoreCase(JsonMessage.ResponseWrong)) {
            error = myActivity.getResources().getString(R.string.toast_comm_httpResponseWrong);
        }else if (s.equalsIgnoreCase(JsonMessage.HttpNotFund)) {
            error = myActivity.getResources().getString(R.string.toast_comm_httpNotFund);
        }else {
            error = s.replace("\"","");
        }
        return error;
    }
    /**
     * 以表单形式向服务器提交参数
     *
     * @param params
     *            :请求参数及其值
     * @return 服务器响应的内容
     */
    private static String httpPost(String   strPath,Map<String, Object> params,boolean appAuthCode,Context context) {
        // Copies into a new map so each value becomes its String.valueOf form. A null value
        // becomes the text "null", and the caller's map is not modified.
        Map<String, Object> stringParams = new HashMap<String, Object>();
        if ((params != null) && (params.size() > 0)) {
            for (String name : params.keySet()) {
                String value = String.valueOf(params.get(name));
                stringParams.put(name, value);
                L.e("name = " + name + " value = " + value);
            }
        }
        // authCode is put after the copy, so it overwrites any authCode key the caller supplied.
        if (appAuthCode) {
            String authCode = getAuthCode(context);
            stringParams.put("authCode", authCode);
        }
        // strPath is appended as is, and the roots already end with a slash, so a leading slash in
        // strPath would give a double slash.
        String path = ServerConfig.getWsServerRoot() + strPath;
        L.e("url = "+path);
        L.e("httpPost: " + path + stringParams);
        return httpPostIn(stringParams, path);
    }


    /**
     * Handles parameters the same way as httpPost, without the logging, but posts to the CDN root.
     */
    public static String httpPost1(String strPath, Map<String, Object> params, boolean appAuthCode, Context context) {
        Map<String, Object> stringParams = new HashMap<String, Object>();
        if ((params != null) && (params.size() > 0)) {
            for (String name : params.keySet()) {
                String value = String.valueOf(params.get(name));
                stringParams.put(name, value);
            }
        }
        if (appAuthCode) {
            String authCode = getAuthCode(context);
            stringParams.put("authCode", authCode);
        }
        return httpPostIn(stringParams , ServerConfig.getCDNServerRoot() + strPath);
    }
    private static String httpPostIn(Map<String, Object> stringParams , String urlPath){
        L.e("urlPath = "+urlPath);
        byte[] data;
        // Pairs are joined as key=value with & between them, and only values are URL-encoded. For
        // example, {a=1, b=x y} gives a=1&b=x+y, in HashMap iteration order.
        StringBuffer sb = getRequestData(stringParams, "UTF-8");
        // Content-Length below is taken from this same byte array, so the header matches the bytes
        // written.
        data = sb.toString().getBytes();//获得请求体
        try {
            URL url = new URL(urlPath);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both the connect and read limits are 120000 ms.
            conn.setConnectTimeout(120 * 1000);
            conn.setReadTimeout(2 * 60 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);// 不允许使用缓存
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            // getResponseCode below sends the written body and blocks until the status line
            // arrives.
            OutputStream outStream = conn.getOutputStream();
            outStream.write(data);// 把数据写入缓存区
            int code = conn.getResponseCode();
            // Only 200 counts as success. Other 2xx codes, such as 201, fall through to
            // ResponseWrong.
            if (code == 200) {
                InputStream inputStream = conn.getInputStream();
                byte[] bytes = getBytes(inputStream);// 把从服务器上获取的数据转换成byte[]
                // Decoded with the platform default charset, which is UTF-8 on Android.
                String backdata = new String(bytes);
                L.e("响应内容: " + backdata);
                return backdata;
            } else if (code == 404) {
                L.e("Not found");
                return JsonMessage.HttpNotFund;
            } else {
                L.e("response wrong");
                return JsonMessage.ResponseWrong;
            }
        } catch (Exception e) {
            L.e("錯誤：" + e.getMessage());
            return JsonMessage.Error;
        }
    }

    public static String getWebsite_cdn() {
        return ServerConfig.getCDNServerRoot();
    }

    /**
     * Reads in 1024-byte chunks until read returns -1, then closes the stream it was given. An
     * empty body yields a zero-length array.
     */
    private static byte[] getBytes(InputStream inputStream) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int statu = -1;
        while ((statu = inputStream.read(b)) != -1) {
            bos.write(b, 0, statu);
        }
        inputStream.close();
        bos.flush();
        return bos.toByteArray();
    }


    /**
     * 获取请求实体
     */
    private static StringBuffer getRequestData(Map<String, Object> params, String encode) {
        StringBuffer data = new StringBuffer();
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                data.append(entry.getKey()).append("=");
                data.append(URLEncoder.encode(entry.getValue().toString(), encode));
                data.append("&");
            }
            // The trailing & is removed only when at least one pair was appended, so an empty map
            // gives an empty body.
            if (params.size() > 0) {
                data.deleteCharAt(data.length() - 1);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public static String getAuthCode(Context context){
        String result = "";
        return result;
    }
}
