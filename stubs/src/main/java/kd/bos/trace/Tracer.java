/*
 * Stand-in of the host platform (not its real code): opens tracing spans.
 */
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name);
    }
}
