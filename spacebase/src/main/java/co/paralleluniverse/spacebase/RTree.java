package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.api.Transactional;
import co.paralleluniverse.db.quasar.Sync;
import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.ConcurrentScheduler;
import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.DbBuilder;
import co.paralleluniverse.db.tree.DbStore;
import co.paralleluniverse.db.tree.ElementVisitor;
import co.paralleluniverse.db.tree.FailureListener;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Tree;
import co.paralleluniverse.db.tree.VisitAll;

import co.paralleluniverse.common.util.Exceptions;
import co.paralleluniverse.db.tree.UserException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The R-tree: every operation of both APIs runs here as a job of the scheduler. Methods that
 * return a Sync return the one the builder's SyncFactory made for the job; the thread API's syncs
 * are also db.api.Syncs.
 */
public class RTree<T, R> extends Tree<R, T> {
    private final int dims;
    private final boolean deferredLocking;
    private final boolean propagateDuringDescend;

    public RTree(String name, DbStore<R, ?> store, Scheduler<R> scheduler, AbstractSpaceBaseBuilder builder) {
        super(name, store, scheduler, builder);
        this.dims = builder.getDimensions();
        this.deferredLocking = builder.isDeferredLocking();
        this.propagateDuringDescend = builder.isPropagateDuringDescend();
    }

    public int getDimensions() {
        return dims;
    }

    //<editor-fold defaultstate="collapsed" desc="Tree">
    ///////////// Tree ///////////////////////////////////
    @Override
    protected Node<R, T> createNewRoot(DbBuilder builder, Scheduler.Task<R> task, Node<R, T> root) {
        final RNode<R, T> node = (RNode<R, T>) createNode(task);
        // node.dims(), not dims: the Tree constructor calls this before this class's fields are set
        node.init(AABB.create(node.dims()), root == null ? 0 : root.getLevel() + 1);
        return node;
    }

    /**
     * The new node is locked X by the task.
     */
    @Override
    public Node<R, T> createNode(Scheduler.Task<R> task) {
        final Node<R, T> node = getStore().createNode();
        task.lock(node.getRef(), LockMode.X);
        return node;
    }

    @Override
    public Data<R, T> createData(Scheduler.Task<R> task, T elem) {
        return getStore().createData(elem);
    }

    @Override
    public Data<R, T> createData(Scheduler.Task<R> task, Transactional<? extends T> elem) {
        return getStore().createData(elem);
    }

    @Override
    protected Scheduler.Operation<R, T> combineOps(Object op) {
        throw new UnsupportedOperationException("Not yet implemented: combined operations");
    }

    private RData<R, T> newData(Object elem, AABB bounds) {
        final RData<R, T> data = (RData<R, T>) (elem instanceof Transactional ? createData(null, (Transactional<T>) elem) : createData(null, (T) elem));
        data.setAABB(copy(bounds));
        return data;
    }

    private AABB copy(AABB bounds) {
        final MutableAABB aabb = AABB.create(dims);
        aabb.copy(bounds);
        return aabb;
    }

    private LockMode writeMode() {
        return deferredLocking ? LockMode.P : LockMode.X;
    }

    private R ref(SpatialToken token) {
        return (R) token.getRef();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Writing">
    ///////////// Writing ///////////////////////////////////
    /**
     * Writers hold the root (P under deferred locking, else X), so no other writer changes the
     * tree while one reads it without locks; readers are kept out of every node a writer changes
     * by X locks taken top down. A node whose box and children stay as they are is not locked.
     */
    private abstract class WriteOp extends SpatialOperation<R, T> {
        /**
         * Elements this op read under a shared lock; it lets that go before locking one X.
         */
        final Set<Object> shared = new HashSet<Object>();

        @Override
        public void run(Scheduler.Task<R> task, RData<R, T> data) {
        }

        /**
         * Locks X the nodes of path from the topmost that changes down.
         */
        void lockPath(Scheduler.Task<R> task, List<RNode<R, T>> path, int top) {
            if (top == 0)
                task.finalizeLock(LockMode.X);
            for (int i = Math.max(top, 1); i < path.size(); i++) {
                if (!task.amHoldingX(path.get(i).getRef()))
                    task.lock(path.get(i).getRef(), LockMode.X);
            }
        }

        void insert(Scheduler.Task<R> task, RNode<R, T> root, RData<R, T> data) {
            final RNode<R, T> leaf = insert(task, root, data.getRef(), data.getAABB());
            // a store that keeps the element apart writes it when the lock ends
            if (!task.amHoldingX(data.getRef()))
                task.lock(data.getRef(), LockMode.X);
            data.setNode(leaf.getRef());
        }

        /**
         * Places an entry for the element in a leaf, which it returns; the element is left as it is.
         */
        RNode<R, T> insert(Scheduler.Task<R> task, RNode<R, T> root, R dataRef, AABB aabb) {
            final List<RNode<R, T>> path = new ArrayList<RNode<R, T>>();
            RNode<R, T> node = root;
            path.add(node);
            while (node.getLevel() > 0) {
                node = (RNode<R, T>) task.get(node.getChild1(chooseSubtree(node, aabb)));
                path.add(node);
            }
            // the topmost node that changes: a split adds an entry to the parent, a grown box
            // changes the parent's entry
            int top = path.size() - 1;
            boolean splits = path.get(top).getNumChildren1() >= M;
            for (int i = top; i > 0; i--) {
                if (!splits && path.get(i).getAABB().contains(aabb))
                    break;
                top = i - 1;
                splits = splits && path.get(top).getNumChildren1() >= M;
            }
            // a compressed node's box may move when an entry is added, even one it contains; under a
            // root held X (a transaction) every path is locked from the root, so that readers
            // already below it see all of the job's changes or none
            lockPath(task, path, root instanceof CompressedArrayRNode || task.amHoldingX(root.getRef()) ? 0 : top);

            if (propagateDuringDescend) {
                // the boxes on the way down grow before the element is placed
                for (int i = 1; i < path.size(); i++) {
                    final RNode<R, T> parent = path.get(i - 1);
                    final int index = parent.findEntry(path.get(i).getRef());
                    final MutableAABB box = AABB.create(dims);
                    box.copy(parent.getChildBounds1(index));
                    box.enlarge(aabb);
                    parent.setChildBound1(index, box);
                    parent.adjustNode1();
                }
            }
            final RNode<R, T> leaf = path.get(path.size() - 1);
            makeRoom(task, leaf);
            leaf.insertEntry1(dataRef, aabb, true);
            leaf.adjustNode1();
            adjustUp(task, leaf);
            return leaf;
        }

        private int chooseSubtree(RNode<R, T> node, AABB aabb) {
            int best = -1;
            double bestEnlargement = Double.POSITIVE_INFINITY, bestVolume = Double.POSITIVE_INFINITY;
            for (int i = 0; i < node.getNumChildren1(); i++) {
                if (node.getChild1(i) == null || node.isData1(i))
                    continue;
                final double volume = node.childBoundsVolume1(i);
                final double enlargement = node.isValidChild1(i) ? node.childBoundsVolumeAfterEnlargement1(i, aabb) - volume : Double.MAX_VALUE;
                if (enlargement < bestEnlargement || (enlargement == bestEnlargement && volume < bestVolume)) {
                    best = i;
                    bestEnlargement = enlargement;
                    bestVolume = volume;
                }
            }
            return best;
        }

        /**
         * Splits node, and its ancestors as needed, so that it has room for one more entry.
         */
        private void makeRoom(Scheduler.Task<R> task, RNode<R, T> node) {
            if (node.getNumChildren1() < M)
                return;
            if (node.getParent() == null) {
                heightenTree(task, node);
                return;
            }
            makeRoom(task, (RNode<R, T>) task.get(node.getParent()));
            final RNode<R, T> parent = (RNode<R, T>) task.get(node.getParent());
            node.propagateOverflow(task, parent, parent.findEntry(node.getRef()), true);
        }

        /**
         * Carries node's box up into its ancestors' entries, as far as it changes them.
         */
        void adjustUp(Scheduler.Task<R> task, RNode<R, T> node) {
            while (node.getParent() != null) {
                final RNode<R, T> parent = (RNode<R, T>) task.get(node.getParent());
                final int index = parent.findEntry(node.getRef());
                if (parent.childBoundsEqual1(index, node.getAABB()))
                    return;
                parent.setChildBound1(index, node.getAABB());
                parent.adjustNode1();
                node = parent;
            }
        }

        /**
         * Takes the element out of its leaf; nodes left empty are removed, and the tree shrinks
         * while its root has a single node child. The element stays in the store; unless detach,
         * it is neither locked nor changed.
         */
        boolean remove(Scheduler.Task<R> task, RNode<R, T> root, R dataRef, boolean shorten, boolean detach) {
            final AbstractReferencedObject<R> obj = task.get(dataRef);
            if (obj == null || obj.isDeleted() || ((RData<R, T>) obj).getNode() == null)
                return false;
            final RData<R, T> data = (RData<R, T>) obj;
            final List<RNode<R, T>> path = new ArrayList<RNode<R, T>>();
            for (R ref = data.getNode(); ref != null; ref = ((RNode<R, T>) task.get(ref)).getParent())
                path.add(0, (RNode<R, T>) task.get(ref));
            lockPath(task, path, 0);
            if (detach && shared.remove(dataRef))
                task.unlock(dataRef, LockMode.S);
            if (detach && !task.amHoldingX(dataRef))
                task.lock(dataRef, LockMode.X);

            RNode<R, T> node = path.get(path.size() - 1);
            node.removeEntry1(node.findEntry(dataRef));
            node.condenseChildren1();
            node.adjustNode1();
            if (detach)
                data.setNode(null);
            while (node.getParent() != null && node.getNumChildren1() == 0) {
                final RNode<R, T> parent = (RNode<R, T>) task.get(node.getParent());
                parent.removeEntry1(parent.findEntry(node.getRef()));
                parent.condenseChildren1();
                parent.adjustNode1();
                task.removeFromStore(node.getRef());
                node = parent;
            }
            adjustUp(task, node);
            if (root.getNumChildren1() == 0)
                root.setLevel(0);
            if (shorten)
                shorten(task, root);
            return true;
        }

        void shorten(Scheduler.Task<R> task, RNode<R, T> root) {
            for (RNode<R, T> r = root; r.getNumChildren1() == 1 && r.getLevel() > 0 && !r.isData1(0); r = (RNode<R, T>) task.get(getStore().getRoot())) {
                shortenTree(task, r);
                if (getStore().getRoot().equals(r.getRef()) || !task.amHoldingX(getStore().getRoot()))
                    return;
            }
        }
    }

    private class InsertOp extends WriteOp {
        private final RData<R, T> data;

        InsertOp(RData<R, T> data) {
            this.data = data;
        }

        @Override
        public void run(Scheduler.Task<R> task, RNode<R, T> root) {
            insert(task, root, data);
        }

        @Override
        public boolean isInsert() {
            return true;
        }
    }

    private class DeleteOp extends WriteOp {
        private final R dataRef;

        DeleteOp(R dataRef) {
            this.dataRef = dataRef;
        }

        @Override
        public void run(Scheduler.Task<R> task, RNode<R, T> root) {
            if (remove(task, root, dataRef, true, true))
                task.removeFromStore(dataRef);
        }
    }

    private class UpdateOp extends WriteOp {
        private final R dataRef;
        private final AABB newBounds;

        UpdateOp(R dataRef, AABB newBounds) {
            this.dataRef = dataRef;
            this.newBounds = newBounds;
        }

        @Override
        public void run(Scheduler.Task<R> task, RNode<R, T> root) {
            if (!remove(task, root, dataRef, false, false))
                return;
            final RNode<R, T> leaf = insert(task, root, dataRef, newBounds);
            shorten(task, (RNode<R, T>) task.get(getStore().getRoot()));
            // the element takes its new box and leaf in a task that passes through the leaf, so
            // that a grid scheduler may hand it to the node it names for the element
            final MoveElement<R, T> move = new MoveElement<R, T>(dataRef, newBounds, leaf.getRef());
            if (leaf.getParent() == null)
                move.run(task, leaf);
            else {
                final RNode<R, T> parent = (RNode<R, T>) task.get(leaf.getParent());
                task.schedule(parent, parent.findEntry(leaf.getRef()), LockMode.X, move);
            }
        }

        @Override
        public boolean isUpdate() {
            return true;
        }
    }

    /**
     * An update's part at its element, which is locked X there: on the leaf it goes on to the
     * element, which takes its new box and leaf. Run on another grid node, the element migrates.
     */
    private static class MoveElement<R, T> extends SpatialOperation<R, T> {
        private final R dataRef;
        private final AABB bounds;
        private final R leafRef;

        MoveElement(R dataRef, AABB bounds, R leafRef) {
            this.dataRef = dataRef;
            this.bounds = bounds;
            this.leafRef = leafRef;
        }

        @Override
        public void run(Scheduler.Task<R> task, RNode<R, T> leaf) {
            task.schedule(leaf, leaf.findEntry(dataRef), LockMode.X, this);
        }

        @Override
        public void run(Scheduler.Task<R> task, RData<R, T> data) {
            data.setAABB(bounds);
            data.setNode(leafRef);
        }

        @Override
        public boolean isInsert() {
            return true;
        }

        @Override
        public boolean isUpdate() {
            return true;
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Jobs">
    ///////////// Jobs ///////////////////////////////////
    public Scheduler.Job<R> size(final AtomicInteger result) {
        return descend(LockMode.S, new CountVisit<R, T>(result));
    }

    public Scheduler.Job<R> height(final AtomicInteger result) {
        return descend(LockMode.S, new SpatialOperation<R, T>() {
            @Override
            public void run(Scheduler.Task<R> task, RNode<R, T> root) {
                result.set(root.getLevel() + 1);
            }

            @Override
            public void run(Scheduler.Task<R> task, RData<R, T> data) {
            }
        });
    }

    public Scheduler.Job<R> totalBounds(final AABB result) {
        return descend(LockMode.S, new SpatialOperation<R, T>() {
            @Override
            public void run(Scheduler.Task<R> task, RNode<R, T> root) {
                ((MutableAABB) result).copy(root.getAABB());
            }

            @Override
            public void run(Scheduler.Task<R> task, RData<R, T> data) {
            }
        });
    }

    /**
     * Removes every element and node; the root stays, as an empty leaf.
     */
    public Scheduler.Job<R> clear() {
        return descend(LockMode.X, new SpatialOperation<R, T>() {
            @Override
            public void run(Scheduler.Task<R> task, RNode<R, T> root) {
                for (int i = 0; i < root.getNumChildren1(); i++)
                    removeAll(task, root.getChild1(i));
                root.reset();
                root.init(AABB.create(dims), 0);
            }

            private void removeAll(Scheduler.Task<R> task, R ref) {
                final AbstractReferencedObject<R> obj = task.get(ref);
                task.lock(ref, LockMode.X);
                if (obj instanceof RNode) {
                    final RNode<R, T> node = (RNode<R, T>) obj;
                    for (int i = 0; i < node.getNumChildren1(); i++)
                        removeAll(task, node.getChild1(i));
                }
                task.removeFromStore(ref);
            }

            @Override
            public void run(Scheduler.Task<R> task, RData<R, T> data) {
            }
        });
    }

    public Scheduler.Job<R> readElement(SpatialToken token, ElementVisitor<T> visitor) {
        return visitElement(ref(token), LockMode.S, new ElementOp(LockMode.S, visitor));
    }

    public Scheduler.Job<R> writeElement(SpatialToken token, ElementVisitor<T> visitor) {
        return visitElement(ref(token), LockMode.X, new ElementOp(LockMode.X, visitor));
    }

    /**
     * Hands the element to the visitor under the lock; a deleted element is handed as null.
     */
    private class ElementOp extends SpatialOperation<R, T> {
        private final LockMode lockMode;
        private final ElementVisitor<T> visitor;
        private boolean visited;

        ElementOp(LockMode lockMode, ElementVisitor<T> visitor) {
            this.lockMode = lockMode;
            this.visitor = visitor;
        }

        @Override
        public void run(Scheduler.Task<R> task, RData<R, T> data) {
            visited = true;
            if (data.isDeleted()) {
                visitor.visit(null);
                return;
            }
            final T elem = lockMode == LockMode.X ? data.getForWrite() : data.getForRead();
            try {
                visitor.visit(elem);
            } finally {
                Data.accessDone(elem);
            }
        }

        @Override
        public void run(Scheduler.Task<R> task, RNode<R, T> node) {
        }

        @Override
        public void done(Scheduler.Task<R> task) {
            if (!visited)
                visitor.visit(null);
        }
    }

    public Scheduler.Job<R> update(final SpatialToken token, final SpatialModifyingVisitor<T> visitor) {
        return descend(writeMode(), new BulkOp(null, false) {
            @Override
            void visit(Scheduler.Task<R> task, RNode<R, T> root) {
                final AbstractReferencedObject<R> obj = task.get(ref(token));
                visitor.visit(updater(token, obj == null || obj.isDeleted() ? null : (RData<R, T>) obj));
                visitor.done();
            }
        });
    }

    public Scheduler.Job<R> query(final SpatialQuery<? super T> query, final SpatialSetVisitor<T> visitor, FailureListener listener) {
        return descend(LockMode.S, new BulkOp(listener, false) {
            @Override
            void visit(Scheduler.Task<R> task, RNode<R, T> root) {
                final Set<RData<R, T>> found = new LinkedHashSet<RData<R, T>>();
                search(this, task, root, query, true, found);
                visitor.visit(readSet(found), Collections.<ElementUpdater<T>>emptySet());
            }
        });
    }

    /**
     * Read set and update set as the fiber API's queryForUpdate defines them: with readForUpdate
     * the update set leaves out what the read query found, else the read set leaves out what the
     * update query found.
     */
    public Scheduler.Job<R> queryForUpdate(final SpatialQuery<? super T> queryForRead, final SpatialQuery<? super T> queryForUpdate, final boolean readForUpdate, final SpatialSetVisitor<T> visitor, FailureListener listener) {
        return descend(writeMode(), new BulkOp(listener, true) {
            @Override
            void visit(Scheduler.Task<R> task, RNode<R, T> root) {
                final Set<RData<R, T>> read = new LinkedHashSet<RData<R, T>>();
                final Set<RData<R, T>> update = new LinkedHashSet<RData<R, T>>();
                search(this, task, root, queryForRead, false, read);
                search(this, task, root, queryForUpdate, false, update);
                if (readForUpdate)
                    update.removeAll(read);
                else
                    read.removeAll(update);
                visitor.visit(readSet(read), updaters(update));
            }
        });
    }

    public Scheduler.Job<R> transaction(final BoundedSpatialQuery<? super T> query, final SpatialSetVisitor<T> visitor, FailureListener listener) {
        return descend(writeMode(), new BulkOp(listener, true) {
            @Override
            void visit(Scheduler.Task<R> task, RNode<R, T> root) {
                final Set<RData<R, T>> found = new LinkedHashSet<RData<R, T>>();
                search(this, task, root, query, false, found);
                visitor.visit(Collections.<T>emptySet(), updaters(found));
            }
        });
    }

    public Scheduler.Job<R> transaction(final SpatialTransaction<T> transaction) {
        return descend(writeMode(), new BulkOp(null, true) {
            @Override
            void visit(final Scheduler.Task<R> task, RNode<R, T> root) {
                transaction.run(new StoreUpdater<T>() {
                    @Override
                    public SpatialToken insert(T elem, AABB bounds) {
                        final RData<R, T> data = newData(elem, bounds);
                        created.add(data);
                        change(data, data.getAABB());
                        return new SpatialToken(data.getRef(), null);
                    }

                    @Override
                    public void update(SpatialToken token, AABB newBounds) {
                        change((RData<R, T>) task.get(ref(token)), copy(newBounds));
                    }

                    @Override
                    public void delete(SpatialToken token) {
                        change((RData<R, T>) task.get(ref(token)), null);
                    }
                });
            }
        });
    }

    /**
     * Visits the matching elements and then applies the changes the visitor asked for, in one
     * job. A serialized op holds the root X from the start, so no reader sees part of its
     * changes; a failure applies none of them.
     */
    private abstract class BulkOp extends WriteOp {
        private final FailureListener listener;
        private final boolean serialized;
        private final List<Object> changes = new ArrayList<Object>();
        private final List<Object> accessed = new ArrayList<Object>();
        final List<RData<R, T>> created = new ArrayList<RData<R, T>>();

        BulkOp(FailureListener listener, boolean serialized) {
            this.listener = listener;
            this.serialized = serialized;
        }

        abstract void visit(Scheduler.Task<R> task, RNode<R, T> root);

        @Override
        public void run(Scheduler.Task<R> task, RNode<R, T> root) {
            try {
                if (serialized)
                    task.finalizeLock(LockMode.X);
                visit(task, root);
                for (int i = 0; i < changes.size(); i += 2)
                    apply(task, (RData<R, T>) changes.get(i), (AABB) changes.get(i + 1));
                shorten(task, (RNode<R, T>) task.get(getStore().getRoot()));
            } catch (Throwable t) {
                for (RData<R, T> data : created)
                    task.removeFromStore(data.getRef());
                if (listener != null)
                    listener.failed(t);
                throw Exceptions.rethrow(t);
            } finally {
                for (Object elem : accessed)
                    Data.accessDone(elem);
            }
        }

        void change(RData<R, T> data, AABB newBounds) {
            if (data == null)
                return;
            changes.add(data);
            changes.add(newBounds);
        }

        private void apply(Scheduler.Task<R> task, RData<R, T> data, AABB newBounds) {
            if (data.isDeleted())
                return;
            remove(task, (RNode<R, T>) task.get(getStore().getRoot()), data.getRef(), newBounds == null, true);
            if (newBounds == null)
                task.removeFromStore(data.getRef());
            else {
                data.setAABB(newBounds);
                insert(task, (RNode<R, T>) task.get(getStore().getRoot()), data);
            }
        }

        Set<T> readSet(Collection<RData<R, T>> found) {
            final Set<T> set = new LinkedHashSet<T>();
            for (RData<R, T> data : found)
                set.add(access(data.getForRead()));
            return set;
        }

        Set<ElementUpdater<T>> updaters(Collection<RData<R, T>> found) {
            final Set<ElementUpdater<T>> set = new LinkedHashSet<ElementUpdater<T>>();
            for (RData<R, T> data : found)
                set.add(updater(new SpatialToken(data.getRef(), null), data));
            return set;
        }

        ElementUpdater<T> updater(final SpatialToken token, final RData<R, T> data) {
            final T elem = data == null ? null : access(data.getForWrite());
            return new ElementUpdater<T>() {
                @Override
                public T elem() {
                    return elem;
                }

                @Override
                public SpatialToken token() {
                    return token;
                }

                @Override
                public void delete() {
                    change(data, null);
                }

                @Override
                public void update(AABB newBounds) {
                    change(data, copy(newBounds));
                }
            };
        }

        private T access(T elem) {
            accessed.add(elem);
            return elem;
        }
    }

    /**
     * Gathers, in one task, the elements below node that query accepts. Every element read is
     * locked S, and a reader locks every node S too, for the rest of the job; a writer holds the
     * root against other writers, and no node changes under it.
     */
    void search(WriteOp op, Scheduler.Task<R> task, RNode<R, T> node, SpatialQuery<? super T> query, boolean lock, Collection<RData<R, T>> found) {
        final SpatialQuery.Result result;
        try {
            result = query.queryContainer(node.getAABB());
        } catch (Throwable e) {
            throw new UserException(e);
        }
        if (result == SpatialQuery.Result.NONE)
            return;
        if (result == SpatialQuery.Result.ALL)
            query = SpatialQueries.ALL_QUERY;
        for (int i = 0; i < node.getNumChildren1(); i++) {
            final R ref = node.getChild1(i);
            if (ref == null)
                continue;
            if (node.isData1(i)) {
                if (op.shared.add(ref))
                    task.lock(ref, LockMode.S);
                final RData<R, T> data = (RData<R, T>) task.get(ref);
                final T elem = data.getForRead();
                try {
                    if (query.queryElement(data.getAABB(), elem))
                        found.add(data);
                } catch (Throwable e) {
                    throw new UserException(e);
                } finally {
                    Data.accessDone(elem);
                }
            } else {
                if (lock)
                    task.lock(ref, LockMode.S);
                search(op, task, (RNode<R, T>) task.get(ref), query, lock, found);
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Elements">
    ///////////// Elements ///////////////////////////////////
    private RData<R, T> getData(SpatialToken token) {
        final AbstractReferencedObject<R> obj = getStore().get(ref(token), null);
        return obj == null || obj.isDeleted() ? null : (RData<R, T>) obj;
    }

    public AABB getBounds(SpatialToken token) {
        final RData<R, T> data = getData(token);
        return data == null ? null : copy(data.getAABB());
    }

    public ElementAndBounds<T> getElement(SpatialToken token) {
        final RData<R, T> data = getData(token);
        return data == null ? null : new ElementAndBounds<T>(data.getForRead(getStore()), copy(data.getAABB()));
    }

    public boolean contains(SpatialToken token) {
        return getData(token) != null;
    }

    /**
     * The token of an element equal to elem within bounds, or null.
     */
    public SpatialToken find(final T elem, final AABB bounds) {
        final FindVisit<R, T> visit = new FindVisit<R, T>(new ExactQuery<T>(elem, copy(bounds)));
        descend(LockMode.S, visit).join();
        return visit.gathered.items.isEmpty() ? null : new SpatialToken(visit.gathered.items.get(0), null);
    }

    public SpatialToken insert(T elem, AABB bounds) {
        return insert1(elem, bounds);
    }

    public SpatialToken insert(Transactional<? extends T> elem, AABB bounds) {
        return insert1(elem, bounds);
    }

    private SpatialToken insert1(Object elem, AABB bounds) {
        final RData<R, T> data = newData(elem, bounds);
        return new SpatialToken(data.getRef(), descend(writeMode(), new InsertOp(data)));
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Syncs">
    ///////////// Syncs ///////////////////////////////////
    static Sync sync(Scheduler.Job<?> job) {
        return (Sync) ((ConcurrentScheduler.Job) job).getSyncer();
    }

    public Sync delete(SpatialToken token) {
        return sync(descend(writeMode(), new DeleteOp(ref(token))));
    }

    public Sync update(SpatialToken token, AABB newBounds) {
        return sync(descend(writeMode(), new UpdateOp(ref(token), copy(newBounds))));
    }

    public Sync query(SpatialQuery<? super T> query, final SpatialVisitor<? super T> visitor) {
        return sync(descend(LockMode.S, new QueryVisit<R, T>(query, visitor)));
    }

    public Sync queryForUpdate(SpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) {
        return queryForUpdate(query, false, visitor);
    }

    /**
     * With atomic, the visit and its changes hold the root X, so readers wait for the end; else
     * readers go on during the visit, and each change locks only the nodes it alters.
     */
    public Sync queryForUpdate(final SpatialQuery<? super T> query, boolean atomic, final SpatialModifyingVisitor<? super T> visitor) {
        return sync(descend(writeMode(), new BulkOp(null, atomic) {
            @Override
            void visit(Scheduler.Task<R> task, RNode<R, T> root) {
                final Set<RData<R, T>> found = new LinkedHashSet<RData<R, T>>();
                search(this, task, root, query, false, found);
                for (ElementUpdater<T> updater : updaters(found))
                    ((SpatialModifyingVisitor<T>) visitor).visit(updater);
                visitor.done();
            }
        }));
    }

    /**
     * A transaction over a region is an atomic query-for-update of it.
     */
    public Sync transaction(BoundedSpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) {
        return queryForUpdate(query, true, visitor);
    }

    public Sync join(SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) {
        return join(this, null, query, visitor);
    }

    public Sync join(SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) {
        return join(this, region, query, visitor);
    }

    public <T2> Sync join(RTree<T2, ?> other, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) {
        return join(other, null, query, visitor);
    }

    /**
     * A join with this tree itself gives each pair once, and no element with itself.
     */
    public <T2> Sync join(RTree<T2, ?> other, SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) {
        return sync(descendJoin((Scheduler) other.getScheduler(), LockMode.S, new JoinOp(other, region, query, visitor)));
    }

    /**
     * Descends both trees in one task, pair of entries by pair, pruning the pairs whose boxes the
     * query refuses; every node it reads stays locked S to the end of the job.
     */
    private class JoinOp extends Scheduler.JoinOperation<R, T, Object, Object> {
        private final RTree<?, ?> other;
        private final SpatialQuery<Object> region;
        private final SpatialJoinQuery query;
        private final SpatialJoinVisitor visitor;
        private final Set<Object> locked = new HashSet<Object>();
        private transient ConcurrentScheduler.JoinTask<R, Object, ?> task;

        JoinOp(RTree<?, ?> other, SpatialQuery<Object> region, SpatialJoinQuery query, SpatialJoinVisitor visitor) {
            this.other = other;
            this.region = region;
            this.query = query;
            this.visitor = visitor;
        }

        @Override
        public void run(Scheduler.Task<R> task, Node<R, T> root) {
            this.task = (ConcurrentScheduler.JoinTask<R, Object, ?>) task;
            locked.add(root.getRef());
            final boolean self = other == RTree.this;
            join((RNode) root, self ? (RNode) root : (RNode) get(this.task.lockOtherRoot(), false), self);
        }

        /**
         * The node or element at ref of the first tree or the other, locked S.
         */
        private <X> X get(Object ref, boolean first) {
            if (!first && other != RTree.this)
                return (X) task.getOther(ref);
            if (locked.add(ref))
                task.lock((R) ref, LockMode.S);
            return (X) task.get((R) ref);
        }

        private void join(RNode a, RNode b, boolean self) {
            final int la = a.getLevel(), lb = b.getLevel();
            if (la > lb) {
                for (int i = 0; i < a.getNumChildren1(); i++) {
                    if (inRegion(a, i) && queryContainers(a.getChildBounds1(i), b.getAABB()))
                        join((RNode) get(a.getChild1(i), true), b, false);
                }
            } else if (lb > la) {
                for (int j = 0; j < b.getNumChildren1(); j++) {
                    if (inRegion(b, j) && queryContainers(a.getAABB(), b.getChildBounds1(j)))
                        join(a, (RNode) get(b.getChild1(j), false), false);
                }
            } else {
                for (int i = 0; i < a.getNumChildren1(); i++) {
                    if (!inRegion(a, i))
                        continue;
                    for (int j = self ? i : 0; j < b.getNumChildren1(); j++) {
                        if (!inRegion(b, j))
                            continue;
                        if (la == 0) {
                            if (!self || i != j)
                                pair((RData) get(a.getChild1(i), true), (RData) get(b.getChild1(j), false));
                        } else if (queryContainers(a.getChildBounds1(i), b.getChildBounds1(j)))
                            join((RNode) get(a.getChild1(i), true), (RNode) get(b.getChild1(j), false), self && i == j);
                    }
                }
            }
        }

        private void pair(RData d1, RData d2) {
            final Object e1 = d1.getForRead(), e2 = d2.getForRead();
            try {
                final boolean match;
                try {
                    match = (region == null || (region.queryElement(d1.getAABB(), e1) && region.queryElement(d2.getAABB(), e2)))
                            && query.queryElements(d1.getAABB(), e1, d2.getAABB(), e2);
                } catch (Throwable e) {
                    throw new UserException(e);
                }
                if (match)
                    visitor.visit(e1, new SpatialToken(d1.getRef(), null), e2, new SpatialToken(d2.getRef(), null));
            } finally {
                Data.accessDone(e1);
                Data.accessDone(e2);
            }
        }

        private boolean inRegion(RNode node, int i) {
            try {
                return node.getChild1(i) != null && (region == null || node.isData1(i) || region.queryContainer(node.getChildBounds1(i)) != SpatialQuery.Result.NONE);
            } catch (Throwable e) {
                throw new UserException(e);
            }
        }

        private boolean queryContainers(AABB a, AABB b) {
            try {
                return query.queryContainers(a, b);
            } catch (Throwable e) {
                throw new UserException(e);
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Visits that may run on other grid nodes">
    ///////////// Visits that may run on other grid nodes ///////////////////////////////////
    /**
     * What a visit and its clones gather. A copy shipped to another grid node starts empty there,
     * and what it gathers there comes back as the part's result. Nothing of it is written, as the
     * job's other tasks may add to it meanwhile.
     */
    private static class Gathered implements Serializable {
        final transient AtomicInteger count = new AtomicInteger();
        final transient List<Object> items = Collections.synchronizedList(new ArrayList<Object>());

        private Object readResolve() {
            return new Gathered();
        }
    }

    private static class CountVisit<R, T> extends VisitAll<R, T> {
        private final Gathered gathered = new Gathered();
        private final transient AtomicInteger result;

        CountVisit(AtomicInteger result) {
            super((byte) 1);
            this.result = result;
        }

        @Override
        protected void visitData(Scheduler.Task<R> task, Data<R, T> data) {
            gathered.count.incrementAndGet();
        }

        @Override
        public Object getResult(Scheduler.Task<R> task) {
            return gathered.count.get();
        }

        @Override
        public void mergeResult(Object result) {
            gathered.count.addAndGet((Integer) result);
        }

        @Override
        public void done(Scheduler.Task<R> task) {
            result.set(gathered.count.get());
        }
    }

    /**
     * Hands each element to the visitor; on another grid node, where there is no visitor, it
     * gathers the elements with their refs, and the visitor gets them with the part's result.
     */
    private static class QueryVisit<R, T> extends SpatialVisit<R, T> {
        private final Gathered gathered = new Gathered();
        private final transient SpatialVisitor<? super T> visitor;

        QueryVisit(SpatialQuery<? super T> query, SpatialVisitor<? super T> visitor) {
            super(query, (byte) 1);
            this.visitor = visitor;
        }

        @Override
        protected void visitData(Scheduler.Task<R> task, RData<R, T> data) {
            final T elem = data.getForRead();
            try {
                if (visitor != null)
                    visitor.visit(elem, new SpatialToken(data.getRef(), null));
                else {
                    // the pair in one step, as the part's other tasks add theirs meanwhile
                    gathered.items.addAll(Arrays.asList(elem, data.getRef()));
                }
            } finally {
                Data.accessDone(elem);
            }
        }

        @Override
        public Object getResult(Scheduler.Task<R> task) {
            return new ArrayList<Object>(gathered.items);
        }

        @Override
        public void mergeResult(Object result) {
            final List<Object> items = (List<Object>) result;
            for (int i = 0; i < items.size(); i += 2)
                visitor.visit((T) items.get(i), new SpatialToken(items.get(i + 1), null));
        }

        @Override
        public void done(Scheduler.Task<R> task) {
            visitor.done();
        }
    }

    private static class FindVisit<R, T> extends SpatialVisit<R, T> {
        final Gathered gathered = new Gathered();

        FindVisit(SpatialQuery<? super T> query) {
            super(query, (byte) 1);
        }

        @Override
        protected void visitData(Scheduler.Task<R> task, RData<R, T> data) {
            gathered.items.add(data.getRef());
        }

        @Override
        public Object getResult(Scheduler.Task<R> task) {
            return new ArrayList<Object>(gathered.items);
        }

        @Override
        public void mergeResult(Object result) {
            gathered.items.addAll((List<Object>) result);
        }
    }

    /**
     * An element equal to elem whose box is bounds.
     */
    private static class ExactQuery<T> implements BoundedSpatialQuery<T>, Serializable {
        private final T elem;
        private final AABB bounds;

        ExactQuery(T elem, AABB bounds) {
            this.elem = elem;
            this.bounds = bounds;
        }

        @Override
        public AABB getBounds() {
            return bounds;
        }

        @Override
        public SpatialQuery.Result queryContainer(AABB aabb) {
            return aabb.contains(bounds) ? SpatialQuery.Result.SOME : SpatialQuery.Result.NONE;
        }

        @Override
        public boolean queryElement(AABB aabb, T e) {
            return aabb.equals(bounds) && java.util.Objects.equals(e, elem);
        }
    }
    //</editor-fold>
}
