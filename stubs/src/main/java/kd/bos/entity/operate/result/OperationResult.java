// Stand-in for the host platform's class of this name: the outcome of an operation: the ids it succeeded on and
// one message per failed object.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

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

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** Stand-in: records a failed object; the result is then unsuccessful. */
    public void addError(Object pk, String msg) {
        errors.add(new IOperateInfo() {
            public String getMessage() {
                return msg;
            }

            public Object getPkValue() {
                return pk;
            }

            public String toString() {
                return msg;
            }
        });
        success = false;
    }
}
