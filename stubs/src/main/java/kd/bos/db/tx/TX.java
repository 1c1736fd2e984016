/*
 * Stand-in of the host platform (not its real code): transaction blocks of the in-memory store.
 */
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TX {
    /** A block outside any transaction: its writes are kept even when the transaction around it rolls back. */
    public static TXHandle notSupported() {
        Store.beginNotSupported();
        return new TXHandle(Store::endNotSupported);
    }
}
