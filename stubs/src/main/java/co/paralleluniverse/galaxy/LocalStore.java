// Stand-in for the data-grid library: a small in-process grid written from its callers in this repository.
package co.paralleluniverse.galaxy;

import co.paralleluniverse.common.io.Persistable;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.Uninterruptibles;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

/**
 * One node's Store. The lines are shared by all nodes of the process; every change happens under
 * LOCK, and listeners are called under it. Listeners are kept outside LOCK, so that
 * DistributedReferenceStore can make refs canonical by locking the cache from within a callback.
 */
class LocalStore implements Store {
    private static final Object LOCK = new Object();
    private static final Map<Long, Line> LINES = new HashMap<>();
    private static final Map<String, Long> ROOTS = new HashMap<>();
    private static final List<Waiter<?>> WAITERS = new ArrayList<>();
    private static long nextId = 1;

    private final Grid grid;
    private final Map<Long, View> views = new HashMap<>();
    private final Map<Long, CacheListener> listeners = new ConcurrentHashMap<>();

    private static final class Line {
        byte[] data;
        long version = 1;
        short owner;
    }

    private static final class View {
        ItemState state = ItemState.INVALID;
        boolean pinned;
        long version;
    }

    /**
     * A request that waits for other nodes' pins to be released.
     */
    private static final class Waiter<V> {
        final LocalStore store;
        final long id;
        final ItemState mode;
        final Supplier<V> action;
        final SettableFuture<V> future = SettableFuture.create();

        Waiter(LocalStore store, long id, ItemState mode, Supplier<V> action) {
            this.store = store;
            this.id = id;
            this.mode = mode;
            this.action = action;
        }

        void run() {
            try {
                future.set(action.get());
            } catch (Throwable t) {
                future.setException(t);
            }
        }
    }

    LocalStore(Grid grid) {
        this.grid = grid;
    }

    private short me() {
        return grid.id;
    }

    private static Line line(long id) {
        final Line line = LINES.get(id);
        if (line == null)
            throw new RefNotFoundException(id);
        return line;
    }

    private View view(long id) {
        return views.computeIfAbsent(id, k -> new View());
    }

    private static ByteBuffer buffer(Line line) {
        return ByteBuffer.wrap(line.data).asReadOnlyBuffer();
    }

    /**
     * Whether no other node's pin stands in the way: any pin for OWNED (a write), an owner's pin
     * for SHARED (a read); nothing for INVALID (a plain copy).
     */
    private boolean free(long id, ItemState mode) {
        for (Grid g : Grid.nodes()) {
            final View v = g.store.views.get(id);
            if (g.store != this && v != null && v.pinned
                    && (mode == ItemState.OWNED || (mode == ItemState.SHARED && v.state == ItemState.OWNED)))
                return false;
        }
        return true;
    }

    private void invalidateOthers(long id) {
        for (Grid g : Grid.nodes()) {
            final View v = g.store.views.get(id);
            if (g.store != this && v != null && v.state != ItemState.INVALID) {
                v.state = ItemState.INVALID;
                final CacheListener l = g.store.listeners.get(id);
                if (l != null)
                    l.invalidated(g.store, id);
            }
        }
    }

    /**
     * Runs action under LOCK now if no other node's pin is in the way, or else once one is
     * released.
     */
    private <V> ListenableFuture<V> when(long id, ItemState mode, Supplier<V> action) {
        final Waiter<V> w = new Waiter<>(this, id, mode, action);
        synchronized (LOCK) {
            if (free(id, mode))
                w.run();
            else
                WAITERS.add(w);
        }
        return w.future;
    }

    /**
     * Runs, in order, the waiters on id that may now go ahead; a deleted line fails them.
     */
    private static void wake(long id) {
        for (Waiter<?> w : new ArrayList<>(WAITERS)) {
            if (w.id == id && (!LINES.containsKey(id) || w.store.free(id, w.mode))) {
                WAITERS.remove(w);
                w.run();
            }
        }
    }

    private static <V> V await(ListenableFuture<V> f) {
        try {
            // Waits with no time limit and ignores interrupts, so in this stub no request ever
            // ends with the TimeoutException that the Store methods declare; in Galaxy, a request
            // that the cluster does not answer in time fails with one.
            return Uninterruptibles.getUninterruptibly(f);
        } catch (ExecutionException e) {
            Throwables.throwIfUnchecked(e.getCause());
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * Brings the line to this node, as owner if exclusive, and pins it if asked. If data arrived,
     * the line's listener gets received(); p reads the data in any case.
     */
    private Persistable fetch(long id, boolean exclusive, boolean pin, Persistable p) {
        final Line line = line(id);
        final View v = view(id);
        final boolean arrived = v.state == ItemState.INVALID;
        if (exclusive) {
            invalidateOthers(id);
            line.owner = me();
            v.state = ItemState.OWNED;
        } else if (arrived)
            v.state = line.owner == me() ? ItemState.OWNED : ItemState.SHARED;
        v.version = line.version;
        if (pin)
            v.pinned = true;
        if (line.data != null) {
            final CacheListener l = listeners.get(id);
            if (arrived && l != null)
                l.received(this, id, line.version, buffer(line));
            if (p != null)
                p.read(buffer(line));
        }
        return p;
    }

    private long newLine(byte[] data) {
        final long id = nextId++;
        final Line line = new Line();
        line.data = data;
        line.owner = me();
        LINES.put(id, line);
        final View v = view(id);
        v.state = ItemState.OWNED;
        v.version = line.version;
        return id;
    }

    @Override
    public CacheListener getListener(long id) {
        return listeners.get(id);
    }

    @Override
    public void setListener(long id, CacheListener listener) {
        if (listener == null)
            listeners.remove(id);
        else
            listeners.put(id, listener);
    }

    @Override
    public StoreTransaction beginTransaction() {
        return new StoreTransaction();
    }

    @Override
    public long getRoot(String name, StoreTransaction txn) {
        synchronized (LOCK) {
            Long id = ROOTS.get(name);
            if (id == null) {
                id = newLine(null);
                ROOTS.put(name, id);
                if (txn != null)
                    txn.createdRoots.put(id, name);
            }
            return id;
        }
    }

    @Override
    public boolean isRootCreated(long id, StoreTransaction txn) {
        return txn != null && txn.createdRoots.containsKey(id);
    }

    @Override
    public void commit(StoreTransaction txn) {
        txn.createdRoots.clear();
    }

    @Override
    public void rollback(StoreTransaction txn) {
        // Only the root lines that the transaction created are undone here, and set and invoke
        // take no part in a transaction, so their writes stay; Galaxy's rollback reverts the lines
        // that the transaction modified.
        synchronized (LOCK) {
            for (Map.Entry<Long, String> e : txn.createdRoots.entrySet()) {
                ROOTS.remove(e.getValue());
                LINES.remove(e.getKey());
                views.remove(e.getKey());
            }
            txn.createdRoots.clear();
        }
    }

    @Override
    public void abort(StoreTransaction txn) {
        rollback(txn);
    }

    @Override
    public void set(long id, Persistable obj, StoreTransaction txn) {
        final byte[] data = new byte[obj.size()];
        obj.write(ByteBuffer.wrap(data));
        await(when(id, ItemState.OWNED, () -> {
            final Line line = line(id);
            invalidateOthers(id);
            line.data = data;
            line.version++;
            line.owner = me();
            final View v = view(id);
            v.state = ItemState.OWNED;
            v.version = line.version;
            return null;
        }));
    }

    @Override
    public void get(long id, Persistable obj) {
        await(getAsync(id, obj));
    }

    @Override
    public ListenableFuture<Persistable> getAsync(long id, Persistable obj) {
        return when(id, ItemState.INVALID, () -> fetch(id, false, false, obj));
    }

    @Override
    public void gets(long id, Persistable obj, StoreTransaction txn) {
        await(getsAsync(id, obj, txn));
    }

    @Override
    public void getx(long id, Persistable obj, StoreTransaction txn) {
        await(getxAsync(id, obj, txn));
    }

    @Override
    public ListenableFuture<Persistable> getsAsync(long id, Persistable obj, StoreTransaction txn) {
        return when(id, ItemState.SHARED, () -> fetch(id, false, true, obj));
    }

    @Override
    public ListenableFuture<Persistable> getxAsync(long id, Persistable obj, StoreTransaction txn) {
        return when(id, ItemState.OWNED, () -> fetch(id, true, true, obj));
    }

    @Override
    public long put(byte[] data, StoreTransaction txn) {
        synchronized (LOCK) {
            final long id = newLine(data != null ? data.clone() : null);
            view(id).pinned = true;
            return id;
        }
    }

    @Override
    public void release(long id) {
        synchronized (LOCK) {
            final View v = views.get(id);
            if (v != null)
                v.pinned = false;
            wake(id);
        }
    }

    @Override
    public <T> T invoke(long id, LineFunction<T> f) {
        return await(when(id, ItemState.OWNED, () -> {
            final Line line = line(id);
            final byte[][] data = {line.data != null ? line.data : new byte[0], null};
            final T res = f.invoke(new LineFunction.LineAccess() {
                @Override
                public ByteBuffer getForRead() {
                    return ByteBuffer.wrap(data[0]).asReadOnlyBuffer();
                }

                @Override
                public ByteBuffer getForWrite(int size) {
                    if (data[1] == null)
                        data[1] = data[0] = Arrays.copyOf(data[0], size < 0 ? data[0].length : size);
                    return ByteBuffer.wrap(data[1]);
                }
            });
            if (data[1] != null) {
                line.data = data[1];
                line.version++;
                invalidateOthers(id);
                final View v = views.get(id);
                if (v != null && v.state != ItemState.INVALID)
                    v.version = line.version;
            }
            return res;
        }));
    }

    @Override
    public boolean tryPin(long id, ItemState state, StoreTransaction txn) {
        synchronized (LOCK) {
            final View v = views.get(id);
            if (v == null || v.state == ItemState.INVALID || (state == ItemState.OWNED && v.state != ItemState.OWNED)
                    || !free(id, state))
                return false;
            if (state == ItemState.OWNED)
                invalidateOthers(id);
            v.pinned = true;
            return true;
        }
    }

    @Override
    public boolean isPinned(long id) {
        synchronized (LOCK) {
            final View v = views.get(id);
            return v != null && v.pinned;
        }
    }

    @Override
    public ItemState getState(long id) {
        synchronized (LOCK) {
            final View v = views.get(id);
            return v != null ? v.state : ItemState.INVALID;
        }
    }

    @Override
    public long getVersion(long id) {
        synchronized (LOCK) {
            final View v = views.get(id);
            return v != null ? v.version : 0;
        }
    }

    @Override
    public void del(long id, StoreTransaction txn) {
        synchronized (LOCK) {
            if (LINES.remove(id) == null)
                return;
            for (Grid g : Grid.nodes()) {
                final View v = g.store.views.remove(id);
                final CacheListener l = g.store.listeners.get(id);
                if (g.store != this && v != null && l != null)
                    l.killed(g.store, id);
            }
            wake(id);
        }
    }

    @Override
    public void send(long id, byte[] msg) {
        final Grid owner;
        synchronized (LOCK) {
            owner = Grid.getInstance(line(id).owner);
        }
        owner.deliver(() -> {
            final CacheListener l = owner.store.listeners.get(id);
            if (l != null)
                l.messageReceived(msg);
        });
    }
}
