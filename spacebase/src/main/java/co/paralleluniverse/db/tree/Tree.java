/*
 * Abstract base for a tree whose nodes are addressed by refs of type R in a DbStore and whose
 * elements are of type T. All structural work is dispatched as operations to a Scheduler (descend,
 * climb, visitElement, descendJoin). The scheduler hands each operation a Task that locks nodes,
 * reads them and records trace messages. The constructor binds the scheduler to this tree, creates
 * a root if the store has none, and then builds monitoring beans, which unregisterMBeans later
 * releases. heightenTree and shortenTree replace the root, and root changes made in this class go
 * through setRoot into the store.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.Objects;
import co.paralleluniverse.db.api.Transactional;
import co.paralleluniverse.db.tree.monitoring.DbParamsMonitor;
import co.paralleluniverse.db.tree.monitoring.JMXPerformanceMonitor;
import co.paralleluniverse.db.tree.monitoring.PerformanceMonitor;
import co.paralleluniverse.db.tree.monitoring.StructuralMonitor;

import java.io.PrintStream;
import java.util.Collection;

public abstract class Tree<R, T> {
    private final String name;
    private final DbStore<R, ?> store;
    protected final transient Scheduler<R> scheduler;
    private final PerformanceMonitor perfMonitor;
    private final StructuralMonitor structuralMonitor;
    private final DbParamsMonitor paramsMonitor;

    /**
     * Node width taken from the builder; validateTreeParams rejects any value of 3 or less.
     */
    public final int M;
    private final int m;

    /**
     * Order matters here: parameters are validated before anything else is touched. The scheduler
     * is bound before createRoot, which dispatches its work through it. makeDbParamsMonitor and
     * makeStructuralMonitor are overridable and are called from the constructor, so a subclass
     * override runs before that subclass's own fields are initialised.
     */
    public Tree(String name, DbStore<R, ?> store, Scheduler<R> scheduler, final DbBuilder builder) {
        this.name = name;
        this.store = store;
        this.scheduler = scheduler;
        this.M = builder.getNodeWidth();
        this.m = builder.get_m();
        validateTreeParams();

        scheduler.setTree(this);
        this.perfMonitor = builder.getPerfMonitor();
        if (perfMonitor instanceof JMXPerformanceMonitor)
            ((JMXPerformanceMonitor) perfMonitor).setStore(this, scheduler);

        // A root is built only when the store has none, so an existing root is kept as is.
        if (store.getRoot() == null) {
            createRoot(builder);
        }
        this.paramsMonitor = makeDbParamsMonitor(name, builder);
        this.structuralMonitor = makeStructuralMonitor();
    }

    /**
     * Runs a shared-mode descend whose init builds the root, publishes it to the store and
     * releases the X lock it holds on the new root. join blocks, so the constructor returns only
     * once the root exists.
     */
    private void createRoot(final DbBuilder builder) {
        scheduler.descend(LockMode.S, new Scheduler.Operation<R, T>() {
            @Override
            public boolean init(Scheduler.Task task) {
                final Node<R, T> rootNode = createNewRoot(builder, task, null);
                setRoot(rootNode);
                task.unlockNodeX(rootNode.getRef());
                return false;
            }

            @Override
            public String toString() {
                return "Tree.<init>@" + Objects.systemObjectId(this);
            }
        }).join();

    }

    /**
     * Only monitors of the JMX types are unregistered, while the params monitor and the
     * scheduler's beans are always unregistered.
     */
    public void unregisterMBeans() {
        if (perfMonitor instanceof JMXPerformanceMonitor)
            ((JMXPerformanceMonitor) perfMonitor).unregisterMBean();
        if (structuralMonitor instanceof JMXStructuralMonitor)
            ((JMXStructuralMonitor) structuralMonitor).unregisterMBean();
        paramsMonitor.unregisterMBean();
        scheduler.unregisterMBeans();
    }

    protected StructuralMonitor makeStructuralMonitor() {
        return new JMXStructuralMonitor(this);
    }

    protected DbParamsMonitor makeDbParamsMonitor(String name, final DbBuilder builder) {
        return new DbParamsMonitor("PUDB", name, builder, this);
    }

    public String getName() {
        return name;
    }

    public int M() {
        return M;
    }

    public int m() {
        return m;
    }

    /**
     * Accepted ranges are M >= 4 and 0 <= m < M; for example, M = 4 allows m from 0 to 3, and M =
     * 3 throws.
     */
    protected void validateTreeParams() {
        if (M <= 3)
            throw new IllegalArgumentException("M must be larger than 3");
        if (m < 0 || m >= M)
            throw new IllegalArgumentException("m must be between 0 and M");
    }

    protected PerformanceMonitor getPerfMonitor() {
        return perfMonitor;
    }

    public Scheduler<R> getScheduler() {
        return scheduler;
    }

    public int getQueueLength() {
        return scheduler.getQueueLength();
    }

    public Collection<Object> createCollection() {
        return scheduler.createCollection();
    }

    // Abstract methods
    protected abstract Node<R, T> createNewRoot(final DbBuilder builder, Scheduler.Task<R> task, Node<R, T> root);

    /**
     * Caller must hold the old root in X mode, as asserted below. A new root is built around the
     * old one, which becomes child 0, and the overflow is propagated into the new root. The new
     * root is then written, published with setRoot while still X-locked, and unlocked last.
     */
    public void heightenTree(Scheduler.Task<R> task, Node<R, T> root) {
        final Node<R, T> newRoot = createNewRoot(null, task, root);
        task.record(1, "RTree", "heightenTree", "new root: %s", newRoot.getRef());
        newRoot.insert(task, root);
        assert newRoot.getChild1(0).equals(root.getRef());

        assert task.amHoldingX(root.getRef());
        root.propagateOverflow(task, newRoot, 0, true);

        newRoot.postWrite(task);
        newRoot.beforeUnlockX(task);
        setRoot(newRoot);
        task.record(1, "RTree", "heightenTree", "Created and set new root: %s", newRoot.getRef());
        task.unlockNodeX(newRoot.getRef());
    }

    /**
     * Collapses a root that has exactly one non-data child at a level above 0 by promoting that
     * child. Any other shape returns at once.
     */
    public void shortenTree(Scheduler.Task<R> task, Node<R, T> root) {
        task.record(1, "RTree", "shortenTree", "root: %s", root.getRef());
        if (root.getNumChildren(task) != 1 || root.getLevel() <= 0 || root.isData1(0))
            return;

        while (true) {
            final R newRoot = root.getChild1(0);
            final boolean alreadyHoldingNewRoot = task.amHoldingX(newRoot);
            // The child is locked with a non-blocking try unless this task already holds it. If
            // the lock cannot be taken, the shortening is simply abandoned.
            if (!alreadyHoldingNewRoot && !task.tryLockNodeXSpecial(newRoot)) {
                task.record(1, "RTree", "shortenTree", "Aborting shorten tree on root %s because we failed to lock child %s", root.getRef(), newRoot);
                return;
            }
            root.postLockChild(task, newRoot, true);
            // Locking and condensing can change the root's children, so the single-child condition
            // is checked again below.
            root.condenseChildren(task);

            if (root.getNumChildren(task) == 1 && root.getLevel() > 0 && !root.isData1(0)) {
                // Reference comparison on R: if the sole child is now a different ref, the lock is
                // released and the loop retries with that child.
                if (root.getChild1(0) == newRoot) {
                    Node<R, T> newRootNode = (Node<R, T>) task.get(newRoot);
                    newRootNode.setParent(task, null);
                    newRootNode.postWrite(task);
                    newRootNode.beforeUnlockX(task);
                    // A promoted node with no children or only data children becomes a leaf at
                    // level 0.
                    if (newRootNode.getNumChildren(task) == 0 || newRootNode.isDataOnly(task)) {
                        newRootNode.setLevel(0);
                    }
                    if (!alreadyHoldingNewRoot)
                        task.unlockNodeXSpecial(newRoot);
                    // The old root is removed from the store only after the new ref is published
                    // as root.
                    setRoot(newRoot);
                    task.removeFromStore(root.getRef());
                    task.record(1, "RTree", "shortenTree", "Set new root: %s", newRoot);
                    break;
                } else {
                    if (!alreadyHoldingNewRoot)
                        task.unlockNodeXSpecial(newRoot);
                    continue;
                }
            }
            // Reached when condensing left the root with a number of children other than one, so
            // no promotion is done.
            if (!alreadyHoldingNewRoot)
                task.unlockNodeXSpecial(newRoot);
            // With no children left, the child is expected to be gone from the store, and the old
            // root stays as an empty leaf at level 0.
            if (root.getNumChildren(task) == 0) {
                assert task.get(newRoot) == null;
                task.record(1, "RTree", "shortenTree", "child %s has been deleted. Setting old root's level to 0 (%s)", newRoot, root.getRef());
                root.setLevel(0);
            }
            task.record(1, "RTree", "shortenTree", "Aborting shorten tree on account of child %s propagating into the old root %s", newRoot, root.getRef());
            return;
        }
    }

    protected void setRoot(Node<R, T> root) {
        setRoot(root.getRef());
    }

    protected void setRoot(R ref) {
        store.setRoot(ref);
    }

    /**
     * A null ref is reported to the visitor as null. The data itself is always visited under an S
     * store lock; lockMode only chooses between getForWrite and getForRead. accessDone runs in
     * finally, so the element is released even if the visitor throws.
     */
    protected void visitElement(final R ref, final LockMode lockMode, final ElementVisitor<T> visitor) {
        assert lockMode == LockMode.S || lockMode == LockMode.X;
        if (ref == null) {
            visitor.visit(null);
            return;
        }
        getStore().visitData(ref, LockMode.S, new DbStore.DataVisitor<R, T>() {
            @Override
            public void visit(Data<R, T> data) {
                final T elem = (lockMode == LockMode.X) ? data.getForWrite() : data.getForRead();
                try {
                    visitor.visit(elem);
                } finally {
                    Data.accessDone(elem);
                }
            }
        });
    }

    protected DbStore<R, ?> getStore() {
        return store;
    }

    // Abstract methods
    public abstract Node<R, T> createNode(Scheduler.Task<R> task);

    public abstract Data<R, T> createData(Scheduler.Task<R> task, T elem);

    public abstract Data<R, T> createData(Scheduler.Task<R> task, Transactional<? extends T> elem);

    /**
     * Default says propagation may reset any operation; subclasses can exempt specific ops.
     */
    protected boolean shouldntResetOnPropagation(Object op) {
        return false;
    }

    /**
     * Undo is unsupported unless a subclass overrides this.
     */
    protected boolean undoOps(Scheduler.Task<R> task, Object op, Collection<Scheduler.Operation<R, T>> opsToUndo) {
        throw new UnsupportedOperationException();
    }

    protected abstract Scheduler.Operation<R, T> combineOps(Object op);

    public void verifyNotInTransaction() {
        scheduler.verifyNotInTransaction();
    }

    /**
     * Shorthand that closes the transaction when the operation finishes (keepTransactionOpen
     * false).
     */
    protected Scheduler.Job<R> descend(LockMode lockMode, final Scheduler.Operation<R, T> op) {
        return descend(lockMode, false, op);
    }

    protected Scheduler.Job<R> descend(LockMode lockMode, boolean keepTransactionOpen, final Scheduler.Operation<R, T> op) {
        return scheduler.descend(lockMode, keepTransactionOpen, op);
    }

    protected Scheduler.Job<R> climb(R dataRef, LockMode lockMode, final Scheduler.ClimbOperation<R, T> climbOp) {
        return scheduler.climb(dataRef, climbOp, lockMode);
    }

    protected Scheduler.Job<R> visitElement(R dataRef, LockMode lockMode, final Scheduler.Operation<R, T> op) {
        return scheduler.visitElement(dataRef, op, lockMode);
    }

    protected <R2, T2> Scheduler.Job<R> descendJoin(final Scheduler<R2> otherSched, LockMode lockMode, final Scheduler.JoinOperation<R, T, R2, T2> op) {
        return scheduler.descendJoin(otherSched, lockMode, op);
    }

    /**
     * Walks the whole tree in S mode. Each node reports itself and then every child's info, and
     * super.run continues the descent. Data children receive their parent's level as the argument,
     * and visitData subtracts one, so elements under a level-0 node are reported at level -1.
     */
    public Scheduler.Job<R> visitTree(final TreeVisitor<T> visitor) {
        return descend(LockMode.S, new VisitAll<R, T>((byte) 1) {
            @Override
            public void run(Scheduler.Task<R> task, Node<R, T> node) {
                visitor.visitNode(node.getInfoForVerification(task), node.getLevel());
                final Node.Iterator<R, T> it = task.nodeIterator();
                while (it.hasNext()) {
                    it.next();
                    visitor.visitChild(it.node().getChildInfoForVerification1(it.child()), node.getLevel());
                }
                super.run(task, node);
            }

            @Override
            protected void visitData(Scheduler.Task<R> task, Data<R, T> data) {
                final int level = (Integer) getArg() - 1;
                final T elem = data.getForRead();
                try {
                    visitor.visitElement(data.getInfoForVerification(task), level, elem);
                } finally {
                    Data.accessDone(elem);
                }
            }

            @Override
            protected Object createArgForChild(Scheduler.Task<R> task, Node<R, T> node, int child) {
                if (node.isData(task, child))
                    return node.getLevel();
                return super.createArgForChild(task, node, child);
            }
        });
    }

    /**
     * join waits for the S-mode walk to finish before PrettyPrint writes its collected output.
     */
    public void prettyPrint(final PrintStream out) {
        final PrettyPrint prettyPrint = new PrettyPrint();
        scheduler.descend(LockMode.S, prettyPrint).join();
        prettyPrint.print(out);
    }
}
