// Stand-in for the host platform's class of this name: tracing is not collected here.
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
