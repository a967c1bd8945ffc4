/*
 * LockerStore implements the store over Locker refs. A ref is its own handle: get reads the object
 * straight from it, and every lock call goes to the Locker, with a new Object as owner for each
 * transaction. No versions are kept. Parent links are kept in the objects and read through
 * getParent1. The root is a volatile field.
 */
package co.paralleluniverse.db.store.memory;

import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.DbBuilder;
import co.paralleluniverse.db.tree.DbStore;
import co.paralleluniverse.db.tree.IKnowWhatImDoing;
import co.paralleluniverse.db.tree.LockMode;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The in-memory store: every node and element is held by its Locker ref. A transaction is a plain
 * object that owns the locks its job takes.
 */
public abstract class LockerStore extends DbStore<Locker<AbstractReferencedObject>, Object> {
    private volatile String name;
    private volatile Locker<AbstractReferencedObject> root;

    /**
     * The name starts null until setName is called.
     */
    public LockerStore(DbBuilder builder) {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    //<editor-fold defaultstate="collapsed" desc="Transactions">
    ///////////// Transactions ///////////////////////////////////
    @Override
    public Object newTransaction(Object context) {
        // Locker compares owners by identity, so every transaction owns its locks alone; context
        // plays no part. Closing does no work here, since Job.done releases the locks first.
        return new Object();
    }

    @Override
    public void closeTransaction(Object txn) {
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Locking">
    ///////////// Locking ///////////////////////////////////
    @Override
    public AbstractReferencedObject<Locker<AbstractReferencedObject>> get(Locker<AbstractReferencedObject> ref, Object txn) {
        // The transaction is not consulted; the object is read from the volatile field without any
        // lock.
        return ref.get();
    }

    @Override
    public long lock(Locker<AbstractReferencedObject> ref, LockMode lockMode, Object txn) {
        ref.lock(lockMode, txn);
        // This store has no versions, so the result is 0 whatever the lock.
        return 0;
    }

    @Override
    public long lock(Locker<AbstractReferencedObject> ref, int version, LockMode lockMode, Object txn) {
        // The version is not checked against anything, so this lock never fails with -1 and simply
        // waits like the one above.
        return lock(ref, lockMode, txn);
    }

    /**
     * Locks the parent of node, retrying while the parent changes under it; null if it has none.
     */
    @Override
    public Locker<AbstractReferencedObject> lockParentIfNoCollision(AbstractReferencedObject<Locker<AbstractReferencedObject>> node, LockMode lockMode, Object txn) {
        try {
            for (;;) {
                // The parent is read again after locking. If the node has moved meanwhile, the
                // stale parent is unlocked and the loop tries the new one. Example: A is read and
                // locked, but the node is now under B, so A is unlocked and B is locked. A null
                // parent returns null and holds no lock.
                final Locker<AbstractReferencedObject> parent = getParent1(node);
                if (parent == null)
                    return null;
                parent.lock(lockMode, txn);
                if (parent == getParent1(node))
                    return parent;
                parent.unlock(lockMode, txn);
            }
        } catch (IKnowWhatImDoing e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean tryLock(Locker<AbstractReferencedObject> ref, LockMode lockMode, Object txn) {
        return ref.tryLock(lockMode, txn);
    }

    @Override
    public void unlock(Locker<AbstractReferencedObject> ref, LockMode lockMode, Object txn) {
        ref.unlock(lockMode, txn);
    }

    @Override
    public void downgrade(Locker<AbstractReferencedObject> ref, Object txn) {
        ref.downgrade(txn);
    }

    @Override
    public Object makeLockCounter(Locker<AbstractReferencedObject> ref, LockMode lockMode, Object txn) {
        // A plain AtomicInteger; ref, mode and txn play no part. For three children,
        // addLockCounter makes it 3, and the decrements take it to 2, 1 and then 0.
        return new AtomicInteger();
    }

    @Override
    public int addLockCounter(Object counter, Locker<AbstractReferencedObject> ref, LockMode lockMode, Object txn, int v) {
        return ((AtomicInteger) counter).addAndGet(v);
    }

    @Override
    public int decLockCounter(Object counter, Locker<AbstractReferencedObject> ref, LockMode lockMode, Object txn) {
        return ((AtomicInteger) counter).decrementAndGet();
    }

    @Override
    public boolean amHoldingX(Locker<AbstractReferencedObject> ref, Object txn) {
        // True only for an X held by this very transaction; P does not count, so finalizeLocks
        // still locks X for a ref held P.
        return ref.isHeldX(txn);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Tree">
    ///////////// Tree ///////////////////////////////////
    @Override
    public void setParent(Locker<AbstractReferencedObject> ref, Locker<AbstractReferencedObject> parentRef) {
        // The parent link is kept in the object, so ref must already carry one through
        // associateReference.
        setParent1(ref.get(), parentRef);
    }

    @Override
    public boolean casParent(Locker<AbstractReferencedObject> ref, Locker<AbstractReferencedObject> oldParentRef, Locker<AbstractReferencedObject> newParentRef) {
        return casParent1(ref.get(), oldParentRef, newParentRef);
    }

    @Override
    public Locker<AbstractReferencedObject> getParent(Locker<AbstractReferencedObject> ref) throws IKnowWhatImDoing {
        return getParent1(ref.get());
    }

    @Override
    protected void remove(Locker<AbstractReferencedObject> ref, AbstractReferencedObject<Locker<AbstractReferencedObject>> obj) {
        super.remove(ref, obj);
        // obj may be null; when it is present, it is flagged deleted and its ref link is cleared.
        if (obj != null) {
            obj.setDeleted();
            nullifyRef(obj);
        }
        // Emptying the ref makes any later get through it return null.
        ref.set(null);
    }

    @Override
    public void clear() {
        // Only the root field is reset; no ref is unlocked or removed.
        root = null;
    }

    @Override
    public Locker<AbstractReferencedObject> getRoot() {
        return root;
    }

    @Override
    public void setRoot(Locker<AbstractReferencedObject> root) {
        this.root = root;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Allocation">
    ///////////// Allocation ///////////////////////////////////
    @Override
    protected Locker<AbstractReferencedObject> allocateReference(boolean data) {
        // FJLockerStore overrides this to return a Locker that queues its waiters.
        return new Locker<AbstractReferencedObject>(data);
    }

    @Override
    protected void associateReference(Locker<AbstractReferencedObject> ref, AbstractReferencedObject<Locker<AbstractReferencedObject>> obj) {
        // The links run both ways, so get(obj.getRef()) yields obj again.
        ref.set(obj);
        obj.setRef(ref);
    }

    @Override
    public boolean isData(Locker<AbstractReferencedObject> ref) {
        return ref.isData();
    }
    //</editor-fold>
}
