/*
 * Stand-in of the host platform (not its real code): the rows of a query, read once as a cursor
 * or by iteration.
 */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();

    Row next();

    @Override
    void close();
}
