// Stand-in for the host platform's class of this name: named options passed to an operation (the stand-in's
// operations read none of them).
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }

    /**
     * The value is dropped here, unlike the platform's OperateOption, which keeps it for later
     * reads.
     */
    public void setVariableValue(String name, String value) {
    }
}
