// Stand-in for the host platform's class of this name: work goes to the tracked background threads.
package kd.bos.ext.macc.thread;

import kd.bos.standin.Background;

public class MaccThreadHelper {
    public static void execute(Runnable task, MaccTaskType type) {
        // The task type is ignored in this stub, unlike the platform, which runs the task in the
        // thread pool that type names.
        Background.submit(task);
    }
}
