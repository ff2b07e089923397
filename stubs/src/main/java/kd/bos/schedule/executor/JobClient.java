// Stand-in for the host platform's class of this name: runs the job's task class on a background thread.
// The task class has a no-arg constructor and a public execute(RequestContext, Map<String, Object>).
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.schedule.api.JobInfo;
import kd.bos.standin.Background;
import kd.bos.standin.Registry;

public class JobClient {
    public static String dispatch(JobInfo job) {
        String jobId = ID.genStringId();
        Object task = Registry.instance(job.getTaskClassname());
        RequestContext ctx = RequestContext.get();
        Map<String, Object> params = job.getParams() == null ? new HashMap<>() : new HashMap<>(job.getParams());
        Background.submit(() -> Registry.call(task.getClass(), task, "execute", ctx, params));
        return jobId;
    }
}
