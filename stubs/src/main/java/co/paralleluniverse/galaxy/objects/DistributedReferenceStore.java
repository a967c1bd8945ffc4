// Stand-in for the data-grid library: a small in-process grid written from its callers in this repository.
package co.paralleluniverse.galaxy.objects;

import co.paralleluniverse.galaxy.Cache;
import co.paralleluniverse.galaxy.CacheListener;

/**
 * Makes refs canonical per node and line: a line's ref is its listener in the cache, so every
 * store over the same cache hands out the same ref. Id 0 stands for no line.
 */
@SuppressWarnings("unchecked")
public class DistributedReferenceStore<R extends DistributedReference<T>, T> {
    private final Cache cache;

    public DistributedReferenceStore(Cache cache) {
        this.cache = cache;
    }

    protected R createRef(long id, T obj) {
        return (R) new DistributedReference<T>(id, obj);
    }

    public R getOrCreateRef(long id) {
        if (id == 0)
            return null;
        synchronized (cache) {
            final CacheListener l = cache.getListener(id);
            if (l instanceof DistributedReference)
                return (R) l;
            final R ref = createRef(id, null);
            cache.setListener(id, ref);
            return ref;
        }
    }

    /**
     * The ref of a new line, holding obj.
     */
    public R newRef(long id, T obj) {
        final R ref = createRef(id, obj);
        cache.setListener(id, ref);
        return ref;
    }

    public static <T> DistributedReference<T> newRef(Cache cache, long id, Object obj) {
        return new DistributedReferenceStore<DistributedReference<T>, T>(cache).newRef(id, (T) obj);
    }

    public static DistributedReference<?> getOrCreateRef(Cache cache, long id) {
        return new DistributedReferenceStore<DistributedReference<Object>, Object>(cache).getOrCreateRef(id);
    }
}
