// Stand-in for the host platform's class of this name: work goes to the tracked background threads.
package kd.bos.threads;

import kd.bos.standin.Background;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        Background.submit(task);
    }
}
