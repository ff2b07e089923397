// Stand-in for the host platform's class of this name: a trace span that records nothing.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
