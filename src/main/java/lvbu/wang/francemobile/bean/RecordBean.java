/*
 * Plain mutable holder for one cell of a record page: an int icon resource id and two text values.
 */
package lvbu.wang.francemobile.bean;

/**
 * 记录页的一格：图标资源 id、数值、说明
 */
public class RecordBean {
    /**
     * Android drawable resource id, which stays 0 (the int default) until set.
     */
    private int imgSrc;
    private String value;
    private String explain;

    public int getImgSrc() {
        return imgSrc;
    }

    public void setImgSrc(int imgSrc) {
        this.imgSrc = imgSrc;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getExplain() {
        return explain;
    }

    public void setExplain(String explain) {
        this.explain = explain;
    }
}
