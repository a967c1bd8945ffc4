package co.paralleluniverse.db.tree;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class DbStore<R, Txn> {
    //<editor-fold defaultstate="collapsed" desc="Constants">
    ///////////// Constants /////////////////////////////////
    private static final AtomicInteger remainingElements = Init.getMaxElements() > 0 ? new AtomicInteger(Init.getMaxElements()) : null;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Members">
    ///////////// Members ///////////////////////////////////
    private final ThreadLocal<Txn> currentTransaction = new ThreadLocal<>();
    //</editor-fold>

    public abstract String getName();
    public abstract void setName(String name);

    //<editor-fold defaultstate="collapsed" desc="Transactions">
    ///////////// Transactions ///////////////////////////////////
    public abstract Txn newTransaction(Object context);
    public abstract void closeTransaction(Txn txn);
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Locking">
    ///////////// Locking ///////////////////////////////////
    public abstract AbstractReferencedObject<R> get(R ref, Txn txn);

    public abstract long lock(R ref, LockMode lockMode, Txn txn);

    /**
     * Locks ref only if its version is still the given one (-1: whatever it is); -1 if it has
     * moved, and then nothing is locked.
     */
    public abstract long lock(R ref, int version, LockMode lockMode, Txn txn);

    public abstract R lockParentIfNoCollision(AbstractReferencedObject<R> node, LockMode lockMode, Txn txn);

    public abstract boolean tryLock(R ref, LockMode lockMode, Txn txn);
    public abstract void unlock(R ref, LockMode lockMode, Txn txn);
    public abstract void downgrade(R ref, Txn txn);

    public abstract Object makeLockCounter(R ref, LockMode lockMode, Txn txn);
    public abstract int addLockCounter(Object counter, R ref, LockMode lockMode, Txn txn, int v);
    public abstract int decLockCounter(Object counter, R ref, LockMode lockMode, Txn txn);

    public int getVersion(R ref, Txn txn) {
        throw new UnsupportedOperationException();
    }

    public int getVersionLocked(R ref, Txn txn) {
        throw new UnsupportedOperationException();
    }
    
    public abstract boolean amHoldingX(R ref, Txn txn);
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Tree">
    ///////////// Tree///////////////////////////////////
    public abstract void setParent(R ref, R parentRef);
    public abstract boolean casParent(R ref, R oldParentRef, R newParentRef);
    public abstract R getParent(R ref) throws IKnowWhatImDoing;

    /**
     * In this class the two-argument remove only gives back element capacity; the actual removal
     * belongs to subclasses.
     */
    public void remove(R ref, Txn txn) {
        remove(ref, get(ref, txn));
    }

    public abstract void clear();

    public abstract R getRoot();
    public abstract void setRoot(R root);
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Allocation">
    ///////////// Allocation ///////////////////////////////////
    protected abstract R allocateReference(boolean data);

    protected abstract void associateReference(R ref, AbstractReferencedObject<R> node);

    public <T> Node<R, T> createNode() {
        final R newRef = allocateReference(false);
        final Node<R, T> node = allocateNode();
        associateReference(newRef, node);
        return node;
    }

    public <T> Data<R, T> createData(Object data) {
        // The limit is checked before anything is allocated. Only data elements count, and
        // createNode is never limited.
        if (remainingElements != null && remainingElements.decrementAndGet() < 0) {
            // a refused element takes no room
            remainingElements.incrementAndGet();
            throw new CapacityExceededException("Element limit reached.");
        }
        final R newRef = allocateReference(true);
        final Data<R, T> d = allocateData(data);
        associateReference(newRef, d);
        return d;
    }

    protected void remove(R ref, AbstractReferencedObject<R> node) {
        // Only a non-null data ref gives capacity back, which balances the decrement in
        // createData.
        if (remainingElements != null && ref != null && isData(ref))
            remainingElements.incrementAndGet();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Transactions">
    ///////////// Transactions ///////////////////////////////////
    public void setCurrentTransaction(Txn txn) {
        // Per thread, setting and clearing must alternate. With assertions on, setting while a
        // transaction is current, or clearing when none is, fails.
        assert (txn == null) ^ (currentTransaction.get() == null);
        currentTransaction.set(txn);
    }

    Txn getCurrentTransaction() {
        return currentTransaction.get();
    }

    public static interface DataVisitor<R, T> {
        public void visit(Data<R, T> data);
    }

    /**
     * Reads without locking. It waits while the version is negative, visits, and retries if the
     * version changed. An exception from the visitor is taken as a concurrent write and retried
     * when the version changed meanwhile, so the visitor may run more than once; else it is
     * thrown. The default getVersion throws, so this needs a store that overrides it.
     */
    public void readData(R dataRef, DataVisitor visitor) {
        final Txn txn = newTransaction(null);
        try {
            for (;;) {
                long version;
                while ((version = getVersion(dataRef, txn)) < 0) {
                    // do nothing
                }
                try {
                    visitor.visit((Data) get(dataRef, txn));
                    if (getVersion(dataRef, txn) == version)
                        break; // if we are here, we're successful. get out of loop.
                } catch (Exception e) {
                    if (getVersion(dataRef, txn) == version)
                        throw e;
                } // fall through. the data is being modified
            }
        } finally {
            closeTransaction(txn);
        }
    }

    /**
     * Takes the lock before visiting, so the visitor runs exactly once.
     */
    public void visitData(R dataRef, LockMode lockMode, DataVisitor visitor) {
        final Txn txn = newTransaction(null);
        lock(dataRef, lockMode, txn);
        try {
            visitor.visit((Data) get(dataRef, txn));
        } finally {
            unlock(dataRef, lockMode, txn);
            closeTransaction(txn);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Misc">
    ///////////// Misc ///////////////////////////////////
    public boolean needToLockSiblings() {
        return true;
    }

    public boolean optimisticLockingPossible() {
        return false;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Protected">
    ///////////// Protected ///////////////////////////////////
    public abstract <T> Node<R, T> allocateNode();

    public abstract <T> Data<R, T> allocateData(Object data);

    protected boolean isData(AbstractReferencedObject node) {
        return node instanceof Data;
    }

    public abstract boolean isData(R ref);

    protected <R> void nullifyRef(AbstractReferencedObject<R> obj) {
        obj.setRef(null);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Utils">
    ///////////// Utils ///////////////////////////////////
    protected static<R> void setParent1(AbstractReferencedObject node, R parentRef) {
        // A Data element's parent is its node field; a Node's parent is its parent field.
        if (node instanceof Data)
            ((Data) node).setNode(parentRef);
        else
            ((Node) node).setParent(parentRef);
    }

    protected static <R> boolean casParent1(AbstractReferencedObject node, R oldParentRef, R newParentRef) {
        // Only Data gets a real compare-and-set. For a Node the parent is set unconditionally and
        // true is always returned.
        if (node instanceof Data)
            return ((Data) node).casNode(oldParentRef, newParentRef);
        else {
            ((Node) node).setParent(newParentRef);
            return true;
        }
    }

    protected static <R> R getParent1(AbstractReferencedObject node) throws IKnowWhatImDoing {
        // A null node, or one whose ref was cleared with nullifyRef, reports no parent.
        if (node == null || node.getRef() == null)
            return null;
        return (R) (node instanceof Data ? ((Data) node).getNode() : ((Node) node).getParent());
    }
    //</editor-fold>
}
