// Stand-in for the host's TraceSpan: a span of a trace, closed when the traced work ends.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
