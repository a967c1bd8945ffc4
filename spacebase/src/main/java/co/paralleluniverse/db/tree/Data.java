/*
 * Wraps one stored element value together with a reference to the node that holds it; that
 * reference lives in a volatile field written plainly or compare-and-swapped through a static
 * field updater. Reads and writes of the value unwrap it when it is Transactional and otherwise
 * return it as is, and the store-taking variants simply delegate. DbStore's parent helpers set or
 * CAS this node reference for Data elements.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.db.api.Transactional;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class Data<R, T> extends AbstractReferencedObject<R> {
    /**
     * Lets casNode compare-and-swap the volatile node field in place, without wrapping it in an
     * AtomicReference.
     */
    private static final AtomicReferenceFieldUpdater<Data, Object> nodeUpdater = AtomicReferenceFieldUpdater.newUpdater(Data.class, Object.class, "node");
    private volatile R node;
    protected final Object data;

    public Data(Object data) {
        this.data = data;
    }

    /**
     * Transactional data is unwrapped through its read view; any other object is cast to T and
     * returned unchanged.
     */
    public T getForRead() {
        return (data instanceof Transactional) ? (T) ((Transactional) data).getForRead() : (T) data;
    }

    public T getForWrite() {
        return (data instanceof Transactional) ? (T) ((Transactional) data).getForWrite() : (T) data;
    }

    /**
     * Reads through the store, for stores that keep the element apart from its data.
     */
    public T getForRead(DbStore<R, ?> store) {
        return getForRead();
    }

    public T getForWrite(DbStore<R, ?> store) {
        return getForWrite();
    }

    public void setNode(R node) {
        nodeUpdater.set(this, node);
    }

    protected boolean casNode(R oldNode, R newNode) {
        return nodeUpdater.compareAndSet(this, oldNode, newNode);
    }

    void setNode(Scheduler.Task<R> task, R node) {
        if (Debug.isDebug())
            task.record(1, "Data", "setNode", "setting node of %s to %s", getRef(), node);
        setNode(node);
    }

    public R getNode() {
        return node;
    }

    protected Object getInfoForVerification(Scheduler.Task<R> task) {
        return null;
    }

    @Override
    public String toString() {
        return super.toString() + " - ref: " + (getRef() == this ? "self" : getRef()) + " data: " + data + " node: " + (node instanceof AbstractReferencedObject ? node + "@" + Integer.toHexString(System.identityHashCode(node)) : node);
    }

    /**
     * Null is ignored, and only Transactional.Ref elements are closed; any other object is left
     * untouched.
     */
    public static void accessDone(Object elem) {
        if (elem == null)
            return;
        if (elem instanceof Transactional.Ref)
            ((Transactional.Ref) elem).close();
    }
}
