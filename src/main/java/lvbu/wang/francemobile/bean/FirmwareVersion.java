/*
 * Read-only holder for firmware update info that Gson fills, with a toString that prints all three
 * fields in quotes.
 */
package lvbu.wang.francemobile.bean;

/**
 * 服务器返回的固件信息（Gson 解析，字段名即 JSON 键）。firmwareVersion 为空表示没有更新的固件；
 * 固件文件在 HttpHelp.getWebsite_cdn() + downloadPath
 */
public class FirmwareVersion {
    private String firmwareVersion;
    private String annotation;
    private String downloadPath;

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getAnnotation() {
        return annotation;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    @Override
    public String toString() {
        // String concatenation turns a null field into the text null inside the quotes, e.g.
        // firmwareVersion='null'.
        return "FirmwareVersion{" +
                "firmwareVersion='" + firmwareVersion + '\'' +
                ", annotation='" + annotation + '\'' +
                ", downloadPath='" + downloadPath + '\'' +
                '}';
    }
}
