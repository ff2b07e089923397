// Stand-in for the host platform's class of this name: calls a service of another application in this process.
// The service is the stand-in class kd.bos.standin.service.<serviceName>; the method is its public method of that
// name and argument count (static, or on a no-arg instance).
package kd.bos.servicehelper;

public class DispatchServiceHelper {
    private static final String SERVICE_PACKAGE = "kd.bos.standin.service.";

    /**
     * cloudId and appId only serve the error message here; the platform routes the call by them.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Class<?> cls;
        try {
            cls = Class.forName(SERVICE_PACKAGE + serviceName);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no service " + serviceName + " of " + cloudId + "/" + appId, e);
        }
        return kd.bos.standin.Registry.call(cls, null, methodName, params);
    }
}
