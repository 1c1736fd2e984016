/*
 * Stand-in of the host platform (not its real code): a tracing span. Tracing belongs to the host's
 * monitoring, which is not here; a span only carries its names until it is closed.
 */
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    private final String type;
    private final String name;

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public void close() {
    }
}
