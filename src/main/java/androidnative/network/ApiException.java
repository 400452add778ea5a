/*
 * Exception that carries an integer code and the wrapped cause, plus an optional user-facing
 * message that stays null until setDisplayMessage is called.
 */
package androidnative.network;

/**
 * 请求错误通用异常
 *
 */
public class ApiException extends Exception {

    /**
     * 异常状态码
     */
    private final int code;
    private String errorMsg;
    public static final int UNKNOWN = 1000;
    public static final int PARSE_ERROR = 1001;

    public ApiException(Throwable throwable, int code) {
        super(throwable);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * 展示给用户的错误信息
     */
    public String getDisplayMessage() {
        return errorMsg;
    }
    public void setDisplayMessage(String msg) {
        // Adds the code as a suffix, e.g. "x" with code 1001 stores "x(code:1001)".
        this.errorMsg = msg + "(code:" + code + ")";
    }
}
