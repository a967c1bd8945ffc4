// Stand-in for the data-grid library: a small in-process grid written from its callers in this repository.
package co.paralleluniverse.galaxy;

import co.paralleluniverse.common.io.Persistable;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * The grid as seen from one node. Lines have ids (never 0), a version that every write bumps, one
 * owner node, and per-node pins (a boolean, not a count). A pin keeps other nodes from writing the
 * line; an owner's pin also keeps them from reading it. Requests that must wait for another
 * node's pin wait until it is released. Where a Persistable is given, it reads the line's data.
 */
public interface Store extends Cache {
    StoreTransaction beginTransaction();

    /**
     * The id of the named root line, created (empty, owned by this node) if absent.
     */
    long getRoot(String name, StoreTransaction txn) throws TimeoutException, InterruptedException;

    /**
     * Whether txn created the root line id.
     */
    boolean isRootCreated(long id, StoreTransaction txn);

    void commit(StoreTransaction txn);

    void rollback(StoreTransaction txn);

    void abort(StoreTransaction txn) throws InterruptedException;

    /**
     * Writes obj's bytes to the line, making this node its owner and invalidating other copies.
     */
    void set(long id, Persistable obj, StoreTransaction txn) throws TimeoutException;

    /**
     * Brings a copy to this node without pinning. The listener gets received() if data arrived.
     */
    void get(long id, Persistable obj) throws TimeoutException;

    /**
     * As get; the future is always complete.
     */
    ListenableFuture<Persistable> getAsync(long id, Persistable obj);

    /**
     * Brings a shared copy and pins it.
     */
    void gets(long id, Persistable obj, StoreTransaction txn) throws TimeoutException;

    /**
     * Takes ownership, invalidating other copies, and pins.
     */
    void getx(long id, Persistable obj, StoreTransaction txn) throws TimeoutException;

    ListenableFuture<Persistable> getsAsync(long id, Persistable obj, StoreTransaction txn);

    ListenableFuture<Persistable> getxAsync(long id, Persistable obj, StoreTransaction txn);

    /**
     * A new line owned and pinned by this node. Null data only allocates the id.
     */
    long put(byte[] data, StoreTransaction txn) throws TimeoutException;

    void release(long id);

    /**
     * Runs f on the line's bytes once no other node holds a pin. A write bumps the version and
     * invalidates the other nodes' copies; this node's copy, if any, stays valid and no listener
     * is told.
     */
    <T> T invoke(long id, LineFunction<T> f) throws TimeoutException;

    /**
     * Pins without waiting, if this node already holds the line in that state (OWNED: as owner)
     * and no other node's pin is in the way.
     */
    boolean tryPin(long id, ItemState state, StoreTransaction txn);

    boolean isPinned(long id);

    ItemState getState(long id);

    /**
     * The version of this node's copy, 0 if it never had one.
     */
    long getVersion(long id);

    /**
     * Deletes the line. Other nodes' listeners get killed().
     */
    void del(long id, StoreTransaction txn) throws TimeoutException;

    /**
     * Delivers msg to the line's listener on its owner node, as messageReceived(msg), in the order
     * of that node's messages.
     */
    void send(long id, byte[] msg) throws TimeoutException;
}
