// Stand-in for the host platform's class of this name: the outcome of an operation: the ids it succeeded on and
// one message per failed object (no summary message is written here).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public String getMessage() {
        return null;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** Stand-in: records a failed object; the result is then unsuccessful. */
    public void addError(String msg) {
        errors.add(new IOperateInfo() {
            public String getMessage() {
                return msg;
            }

            public String toString() {
                return msg;
            }
        });
    }
}
