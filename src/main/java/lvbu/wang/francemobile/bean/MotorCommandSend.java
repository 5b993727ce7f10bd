/*
 * Mutable record for one command awaiting its reply: the key, the time it was sent, what was sent,
 * and the reply once it arrives.
 */
package lvbu.wang.francemobile.bean;

import java.util.Date;

/**
 * 等待应答的一条指令。key 用来与应答帧的 key 配对，answerContent 为空表示还没有应答
 */
public class MotorCommandSend {
    private String key;
    /**
     * Date is mutable and the setter stores the caller's object as is, so later changes to that
     * Date show up here too.
     */
    private Date sendDate;
    private String sendCode;
    private String sendContent;
    private String answerContent;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Date getSendDate() {
        return sendDate;
    }

    public void setSendDate(Date sendDate) {
        this.sendDate = sendDate;
    }

    public String getSendCode() {
        return sendCode;
    }

    public void setSendCode(String sendCode) {
        this.sendCode = sendCode;
    }

    public String getSendContent() {
        return sendContent;
    }

    public void setSendContent(String sendContent) {
        this.sendContent = sendContent;
    }

    public String getAnswerContent() {
        return answerContent;
    }

    public void setAnswerContent(String answerContent) {
        this.answerContent = answerContent;
    }
}
