/*
 * Holds shared strings for response text. Some are raw JSON values, such as an empty array, quoted
 * words, true, false and null. The others are plain tags that name kinds of error.
 */
package lvbu.wang.francemobile.bean;

public class JsonMessage {

    public static String Empty = "[]";
    /**
     * The double quotes are part of the value, so it matches the raw JSON string literal and not
     * the bare word.
     */
    public static String SuccessString = "\"success\"";
    public static String FailString = "\"fail\"";
    public static String True = "true";
    public static String False = "false";
    public static String ResponseWrong = "responseWrong";
    public static String Null = "null";
    public static String HttpNotFund = "httpNotFoundError";
    public static String IOError = "ioError";
    public static String Error = "error";
    public static String ProtocolError = "protocolError";
    public static String MalfError = "malfError";
}
