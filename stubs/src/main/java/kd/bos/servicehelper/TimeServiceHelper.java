// Stand-in for the host platform's class of this name: the server time.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    /**
     * The local JVM clock here, not the platform server's time.
     */
    public static Date now() {
        return new Date();
    }
}
