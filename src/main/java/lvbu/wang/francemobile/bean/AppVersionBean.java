/*
 * Read-only holder for an app update that Gson fills straight into its private fields, since there
 * are no setters.
 */
package lvbu.wang.francemobile.bean;

/**
 * 服务器返回的最新应用版本（Gson 解析，字段名即 JSON 键）
 */
public class AppVersionBean {
    private int verCode;
    private String downloadPath;
    private String annotation;

    public int getVerCode() {
        return verCode;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public String getAnnotation() {
        return annotation;
    }
}
