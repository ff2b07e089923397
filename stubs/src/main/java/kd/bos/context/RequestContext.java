// Stand-in for the host platform's class of this name: the current request (user, organisation), set from the
// seed's "context" (userId, orgId, userName, traceId; other keys are kept too).
package kd.bos.context;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestContext {
    /**
     * One context is shared by all threads, unlike the platform, which keeps one per thread.
     */
    private static volatile RequestContext current = new RequestContext(Map.of());

    private final Map<String, Object> values;

    private RequestContext(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    /** Makes the context the current one (a task runs under its caller's context). */
    public static void set(RequestContext context) {
        current = context;
    }

    /** Stand-in: makes the context from the seed's "context" object. */
    public static void init(Map<String, Object> context) {
        current = new RequestContext(context);
    }

    public long getCurrUserId() {
        return number("userId");
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    /** The login organisation's id as text. */
    public String getLoginOrg() {
        return String.valueOf(number("orgId"));
    }

    public String getUserName() {
        Object v = values.get("userName");
        return v == null ? "" : v.toString();
    }

    public String getTraceId() {
        Object v = values.get("traceId");
        return v == null ? "0" : v.toString();
    }

    private long number(String key) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).longValue() : v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }
}
