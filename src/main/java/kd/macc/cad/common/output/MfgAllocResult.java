/*
 * Carries the result of a fee allocation back to its caller as two plain fields with no logic;
 * both stay null until set.
 */
package kd.macc.cad.common.output;

import java.util.List;

/**
 * Outcome of a manufacturing fee allocation call: the allocation result code and the messages of
 * the bills that were refused or failed (null when nothing was reported).
 */
public class MfgAllocResult {
    private String allocStatus;
    /**
     * Set as a whole list, so callers must test for null before reading it.
     */
    private List<String> verifyMsgs;

    public String getAllocStatus() {
        return allocStatus;
    }

    public void setAllocStatus(String allocStatus) {
        this.allocStatus = allocStatus;
    }

    public List<String> getVerifyMsgs() {
        return verifyMsgs;
    }

    public void setVerifyMsgs(List<String> verifyMsgs) {
        this.verifyMsgs = verifyMsgs;
    }
}
