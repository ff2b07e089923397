// Stand-in for the host platform's class of this name: a job to run once, naming its task class and its
// parameters (name, app, type, user and language are not used by the stand-in's JobClient).
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {
    private String taskClassname;
    private Map<String, Object> params;

    /**
     * The name is dropped in this stub; the platform's JobInfo keeps it with the job.
     */
    public void setName(String name) {
    }

    public void setAppId(String appId) {
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setJobType(JobType jobType) {
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setRunByUserId(long runByUserId) {
    }

    public void setRunByLang(Lang runByLang) {
    }
}
