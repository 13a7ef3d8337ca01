// Stand-in for the host's Tracer: opens a trace span; the stand-in keeps no traces.
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) { return new TraceSpan(); }
}
