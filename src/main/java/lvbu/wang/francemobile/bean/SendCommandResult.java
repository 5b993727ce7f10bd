/*
 * Mutable outcome of one Bluetooth command that callers fill through setters, with a toString that
 * prints all three fields.
 */
package lvbu.wang.francemobile.bean;

/**
 * 一条蓝牙指令的结果。result 为 true 时 answerContent 是整帧应答（16 进制文本），否则看 errorMessage
 */
public class SendCommandResult {
    /**
     * Defaults to false, so a result that was never set reads as a failure.
     */
    private boolean result;
    private String answerContent;
    private String errorMessage;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getAnswerContent() {
        return answerContent;
    }

    public void setAnswerContent(String answerContent) {
        this.answerContent = answerContent;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        // A null answerContent or errorMessage prints as 'null' inside the quotes.
        return "SendCommandResult{" +
                "result=" + result +
                ", answerContent='" + answerContent + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
