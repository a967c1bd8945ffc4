package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.api.Transactional;
import co.paralleluniverse.db.quasar.Sync;
import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.DbBuilder;
import co.paralleluniverse.db.tree.DbStore;
import co.paralleluniverse.db.tree.ElementVisitor;
import co.paralleluniverse.db.tree.FailureListener;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Tree;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The R-tree: every operation of both APIs runs here as a job of the scheduler. Methods that
 * return a Sync return the one the builder's SyncFactory made for the job; the thread API's syncs
 * are also db.api.Syncs.
 */
public class RTree<T, R> extends Tree<R, T> {
    private final int dims;

    public RTree(String name, DbStore<R, ?> store, Scheduler<R> scheduler, AbstractSpaceBaseBuilder builder) {
        super(name, store, scheduler, builder);
        this.dims = builder.getDimensions();
    }

    public int getDimensions() {
        return dims;
    }

    //<editor-fold defaultstate="collapsed" desc="Tree">
    ///////////// Tree ///////////////////////////////////
    @Override
    protected Node<R, T> createNewRoot(DbBuilder builder, Scheduler.Task<R> task, Node<R, T> root) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    @Override
    public Node<R, T> createNode(Scheduler.Task<R> task) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    @Override
    public Data<R, T> createData(Scheduler.Task<R> task, T elem) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    @Override
    public Data<R, T> createData(Scheduler.Task<R> task, Transactional<? extends T> elem) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    @Override
    protected Scheduler.Operation<R, T> combineOps(Object op) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Jobs">
    ///////////// Jobs ///////////////////////////////////
    public Scheduler.Job<R> size(AtomicInteger result) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public Scheduler.Job<R> height(AtomicInteger result) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public Scheduler.Job<R> totalBounds(AABB result) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public Scheduler.Job<R> clear() {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public Scheduler.Job<R> readElement(SpatialToken token, ElementVisitor<T> visitor) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public Scheduler.Job<R> writeElement(SpatialToken token, ElementVisitor<T> visitor) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public Scheduler.Job<R> update(SpatialToken token, SpatialModifyingVisitor<T> visitor) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public Scheduler.Job<R> query(SpatialQuery<? super T> query, SpatialSetVisitor<T> visitor, FailureListener listener) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public Scheduler.Job<R> queryForUpdate(SpatialQuery<? super T> queryForRead, SpatialQuery<? super T> queryForUpdate, boolean readForUpdate, SpatialSetVisitor<T> visitor, FailureListener listener) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public Scheduler.Job<R> transaction(BoundedSpatialQuery<? super T> query, SpatialSetVisitor<T> visitor, FailureListener listener) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public Scheduler.Job<R> transaction(SpatialTransaction<T> transaction) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Elements">
    ///////////// Elements ///////////////////////////////////
    public AABB getBounds(SpatialToken token) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public ElementAndBounds<T> getElement(SpatialToken token) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public boolean contains(SpatialToken token) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public SpatialToken find(T elem, AABB bounds) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public SpatialToken insert(T elem, AABB bounds) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public SpatialToken insert(Transactional<? extends T> elem, AABB bounds) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Syncs">
    ///////////// Syncs ///////////////////////////////////
    public Sync delete(SpatialToken token) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public Sync update(SpatialToken token, AABB newBounds) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public Sync query(SpatialQuery<? super T> query, SpatialVisitor<? super T> visitor) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public Sync queryForUpdate(SpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public Sync queryForUpdate(SpatialQuery<? super T> query, boolean atomic, SpatialModifyingVisitor<? super T> visitor) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public Sync join(SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public Sync join(SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public <T2> Sync join(RTree<T2, ?> other, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public <T2> Sync join(RTree<T2, ?> other, SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    public Sync transaction(BoundedSpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }
    //</editor-fold>
}
