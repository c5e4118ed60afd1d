/* Stand-in for the platform's operation error: the record, a title and the message. */
package kd.bos.entity.validate;

public class ValidationErrorInfo {
    private final Object pkValue;
    private final String errorCode;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    /**
     * This stub drops billNo, dataEntityIndex and rowIndex; the platform class keeps them with
     * getters.
     */
    public ValidationErrorInfo(String billNo, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
                               String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.errorCode = errorCode;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
