package lvbu.wang.francemobile.bean.lost;

/**
 * 丢失验证（邮箱 / 密码）和找回的服务器应答（Gson 解析）。result 为 false 时 message 是给用户看的原因
 */
public class VerifyLostPswBean {
    private boolean result;
    private String message;

    public boolean isResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
