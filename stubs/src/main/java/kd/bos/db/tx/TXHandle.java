/*
 * Stand-in of the host platform (not its real code): an open transaction block, ended by close.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final Runnable end;

    TXHandle(Runnable end) {
        this.end = end;
    }

    @Override
    public void close() {
        end.run();
    }
}
