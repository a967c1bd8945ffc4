// Stand-in for the data-grid library: a small in-process grid written from its callers in this repository.
package co.paralleluniverse.galaxy.objects;

import co.paralleluniverse.common.io.Persistable;
import co.paralleluniverse.galaxy.Cache;
import co.paralleluniverse.galaxy.CacheListener;
import co.paralleluniverse.io.serialization.Serialization;

import java.nio.ByteBuffer;

/**
 * A line's local object. As the line's listener it drops the object when the line is invalidated
 * and decodes it when data arrives. The line holds the object in serialized form.
 */
public class DistributedReference<T> implements CacheListener, Persistable {
    private final long id;
    private volatile T obj;

    public DistributedReference(long id, T obj) {
        this.id = id;
        this.obj = obj;
    }

    public long getId() {
        return id;
    }

    /**
     * The local object, or null; never fetches.
     */
    public T get() {
        return obj;
    }

    public void set(T obj) {
        this.obj = obj;
    }

    public void clear() {
        this.obj = null;
    }

    @Override
    public void invalidated(Cache cache, long id) {
        clear();
    }

    @Override
    public void received(Cache cache, long id, long version, ByteBuffer data) {
        read(data);
    }

    @Override
    public void evicted(Cache cache, long id) {
        clear();
    }

    @Override
    public void killed(Cache cache, long id) {
        clear();
    }

    @Override
    public void messageReceived(byte[] message) {
    }

    @Override
    public int size() {
        return Serialization.getInstance().write(obj).length;
    }

    @Override
    public void write(ByteBuffer buffer) {
        buffer.put(Serialization.getInstance().write(obj));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void read(ByteBuffer buffer) {
        final byte[] b = new byte[buffer.remaining()];
        buffer.get(b);
        set((T) Serialization.getInstance().read(b));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id: " + id + ']';
    }
}
