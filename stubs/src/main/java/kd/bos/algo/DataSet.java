/*
 * Stand-in of the host platform (not its real code): the rows of a query, read once as a cursor
 * or by iteration.
 */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();

    Row next();

    /** The first n rows not yet read, as a DataSet of their own. */
    DataSet top(int n);

    /** A DataSet of its own over the rows not yet read. */
    DataSet copy();

    @Override
    void close();
}
