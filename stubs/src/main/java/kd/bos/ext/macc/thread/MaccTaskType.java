// Stand-in for the host platform's enum of this name: the thread pools of the cost applications.
package kd.bos.ext.macc.thread;

public enum MaccTaskType {
    CAD_SETTLE, CAD_SETTLE_PROCESS, CAD_COSTUPDATE
}
