// Stand-in for the host platform's enum of this name.
package kd.bos.schedule.api;

public enum JobType {
    BIZ, REALTIME
}
