/*
 * Result codes of invoice cloud calls; callers compare getCode() with MsgResponse error codes as
 * strings, so only exactly 0000 counts as success.
 */
package kd.imc.bdm.common.message.constant;

/**
 * 发票云接口返回码
 */
public enum ErrorType {
    SUCCESS("0000", "成功"),
    FAIL("9999", "失败");

    private final String code;
    private final String name;

    ErrorType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
