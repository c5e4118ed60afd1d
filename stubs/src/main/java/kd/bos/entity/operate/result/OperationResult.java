/* Stand-in for the platform's operation result: success, the saved keys and the validators' messages. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> errorMessages = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** An operation plug-in reports a failure on a record. */
    public void addErrorInfo(ValidationErrorInfo errorInfo) {
        errorMessages.add(errorInfo.getMessage());
        success = false;
    }

    /** The messages of the validators that refused data entities, and of reported failures. */
    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
