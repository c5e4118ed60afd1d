/*
 * Unchecked, so it passes up through callers without a throws clause; getErrorMsg returns the same
 * text as getMessage.
 */
package kd.imc.bdm.common.message.exception;

/**
 * 发票云接口调用失败
 */
public class MsgException extends RuntimeException {
    private final String errorMsg;

    public MsgException(String errorMsg) {
        super(errorMsg);
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
