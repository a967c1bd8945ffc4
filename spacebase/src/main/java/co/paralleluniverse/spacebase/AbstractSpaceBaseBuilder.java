/*
 * Holds the settings for a two- or three-dimensional spatial tree database, checks them, and uses
 * them to build that database's store and tree. Each setter that stores a field here calls
 * verifyNotBuilt first and returns self(), so calls can be chained but fail once the builder has
 * been built. verify checks dims and node width. makeStore then creates an in-memory locker store
 * whose nodes come from one RNodeFactory, configured from dims, width, compression and precision,
 * and removed nodes are handed back to that factory. makeTree creates an RTree over the
 * scheduler's store, with this builder as its configuration. Because setNodeWidth resets p, set_p
 * must be called after it.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.monitoring.FlightRecorderMessage;
import co.paralleluniverse.common.monitoring.FlightRecorderMessageFactory;
import co.paralleluniverse.common.monitoring.MonitorType;
import co.paralleluniverse.db.store.memory.FJLockerStore;
import co.paralleluniverse.db.store.memory.Locker;
import co.paralleluniverse.db.store.memory.LockerStore;
import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.DbBuilder;
import co.paralleluniverse.db.tree.DbStore;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.Product;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Tree;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.EnumMap;
import java.util.concurrent.ThreadPoolExecutor;

import jsr166e.ForkJoinPool;

/**
 * Self-typed builder, so chained setters return the concrete subclass. The overrides below only
 * narrow the return type of DbBuilder's setters.
 */
public abstract class AbstractSpaceBaseBuilder<SpaceBaseBuilder extends AbstractSpaceBaseBuilder> extends DbBuilder {
    /**
     * Every builder shares this one product through the constructor. Its only customization is how
     * flight recorder messages capture their arguments.
     */
    private static final Product SPACE_BASE = new Product("SpaceBase") {
        @Override
        protected FlightRecorderMessageFactory getFlightRecorderMessageFactory() {
            return new FlightRecorderMessageFactory() {
                @Override
                public FlightRecorderMessage makeFlightRecorderMessage(String clazz, String method, String format, Object[] args) {
                    return new FlightRecorderMessage(clazz, method, format, args) {
                        // Returns a copy of these mutable types instead of the object itself, so a
                        // recorded message does not change when the object is modified later.
                        @Override
                        public Object recordingDouble(Object obj) {
                            // The try exists only for the checked exception that ArrayRNode.clone
                            // can declare. The other branches cannot throw it.
                            try {
                                // The checks run in order: AABB, then ArrayRNode, then
                                // TObjectIntHashMap. Any other object goes to the superclass's
                                // recordingDouble.
                                if (obj instanceof AABB)
                                    return AABB.dup((AABB) obj);
                                if (obj instanceof ArrayRNode)
                                    return ((ArrayRNode) obj).clone();
                                // The copy constructor gives a separate map with the same entries.
                                if (obj instanceof TObjectIntHashMap)
                                    return new TObjectIntHashMap((TObjectIntHashMap) obj);
                                else
                                    return super.recordingDouble(obj);
                            } catch (CloneNotSupportedException e) {
                                // ArrayRNode is expected to support clone, so a failure here is
                                // treated as a bug, not a runtime condition.
                                throw new AssertionError(e);
                            }
                        }
                    };
                }
            };
        }
    };
    private static final boolean POOL_NODES = false;
    /**
     * Only 2 and 3 pass verifyDims. makeStore passes this value to RNodeFactory to size its nodes.
     */
    private int dims;
    /**
     * Stays false unless setSinglePrecision is called, so the factory receives true for its
     * precision flag by default.
     */
    private boolean singlePrecision = false;
    private boolean compressed = false;
    /**
     * Defaults to 1. setNodeWidth resets it to 1.
     */
    private int p = 1;
    /**
     * Neither threshold is range-checked here. They are only stored, returned by their getters and
     * reported in getTreeParams and toString.
     */
    private double volumeThresholdForDemote = 0.98;
    private double volumeThresholdForPromote = 0.98;

    /**
     * Passes the shared SPACE_BASE product to DbBuilder.
     */
    public AbstractSpaceBaseBuilder() {
        super(SPACE_BASE);
    }

    @Override
    public SpaceBaseBuilder setExecutor(ThreadPoolExecutor executor) {
        return (SpaceBaseBuilder) super.setExecutor(executor);
    }

    @Override
    public SpaceBaseBuilder setExecutor(ForkJoinPool executor) {
        return (SpaceBaseBuilder) super.setExecutor(executor);
    }

    @Override
    public SpaceBaseBuilder setQueueBackpressure(int queueBackpressure) {
        return (SpaceBaseBuilder) super.setQueueBackpressure(queueBackpressure);
    }

    @Override
    public SpaceBaseBuilder setContentionBackpressure(int contentionBackpressure) {
        return (SpaceBaseBuilder) super.setContentionBackpressure(contentionBackpressure);
    }

    @Override
    public SpaceBaseBuilder setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        return (SpaceBaseBuilder) super.setUncaughtExceptionHandler(uncaughtExceptionHandler);
    }

    @Override
    public SpaceBaseBuilder setPessimisticLocking() {
        return (SpaceBaseBuilder) super.setPessimisticLocking();
    }

    @Override
    public SpaceBaseBuilder setOptimisticLocking(int height, int retryLimit) {
        return (SpaceBaseBuilder) super.setOptimisticLocking(height, retryLimit);
    }

    @Override
    public SpaceBaseBuilder setDeferredLocking(boolean deferredLocking) {
        return (SpaceBaseBuilder) super.setDeferredLocking(deferredLocking);
    }

    @Override
    public SpaceBaseBuilder setWideLocks(boolean value) {
        return (SpaceBaseBuilder) super.setWideLocks(value);
    }

    @Override
    public SpaceBaseBuilder setPropagateDuringDescend(boolean propagateDuringDescend) {
        return (SpaceBaseBuilder) super.setPropagateDuringDescend(propagateDuringDescend);
    }

    @Override
    public SpaceBaseBuilder setClimb(boolean climb) {
        return (SpaceBaseBuilder) super.setClimb(climb);
    }

    @Override
    public SpaceBaseBuilder setMonitoringType(MonitorType type) {
        return (SpaceBaseBuilder) super.setMonitoringType(type);
    }

    /**
     * Rejects a value other than 2 or 3 right away, and fails once the builder has been built.
     */
    public SpaceBaseBuilder setDimensions(int dims) {
        verifyNotBuilt();
        verifyDims(dims);
        this.dims = dims;
        return self();
    }

    @Override
    public SpaceBaseBuilder setNodeWidth(int value) {
        super.setNodeWidth(value);
        // Any earlier set_p value is lost, so set_p must be called after setNodeWidth to take
        // effect.
        p = 1;
        return self();
    }

    @Override
    public SpaceBaseBuilder set_M(int value) {
        return (SpaceBaseBuilder) super.set_M(value);
    }

    @Override
    public SpaceBaseBuilder set_m(int value) {
        return (SpaceBaseBuilder) super.set_m(value);
    }

    /**
     * Package-private and unchecked. Any int is stored as given and reported under TreeParams.p.
     */
    SpaceBaseBuilder set_p(int value) {
        verifyNotBuilt();
        this.p = value;
        return self();
    }

    public SpaceBaseBuilder setVolumeThresholdForDemote(double volumeThresholdForDemote) {
        verifyNotBuilt();
        this.volumeThresholdForDemote = volumeThresholdForDemote;
        return self();
    }

    public SpaceBaseBuilder setVolumeThresholdForPromote(double volumeThresholdForPromote) {
        verifyNotBuilt();
        this.volumeThresholdForPromote = volumeThresholdForPromote;
        return self();
    }

    public SpaceBaseBuilder setCompressed(boolean compressed) {
        verifyNotBuilt();
        this.compressed = compressed;
        return self();
    }

    public SpaceBaseBuilder setSinglePrecision(boolean singlePrecision) {
        verifyNotBuilt();
        this.singlePrecision = singlePrecision;
        return self();
    }

    /**
     * Every setter defined in this class returns this result. A subclass must therefore return its
     * own instance, or chaining would continue on a different builder.
     */
    protected abstract SpaceBaseBuilder self();

    /**
     * dims defaults to 0, so building without setDimensions fails here. Node width must be between
     * 5 and 32 inclusive.
     */
    @Override
    protected void verify() {
        verifyDims(dims);
        verifyNodeWidth(getNodeWidth());
    }

    private void verifyDims(int dims) {
        // For example, 2 and 3 pass, while 1 or 4 throws IllegalArgumentException with the bad
        // value in the message.
        if (dims < 2 || dims > 3)
            throw new IllegalArgumentException("Dims must be 2 or 3, but got " + dims);
    }

    @Override
    protected void verifyNodeWidth(int nodeWidth) {
        // This throws IllegalStateException, not the IllegalArgumentException that verifyDims
        // uses. For example, a width of 4 or 33 fails, while 5 and 32 pass.
        if (nodeWidth < 5 || nodeWidth > 32)
            throw new IllegalStateException("nodeWidth must be between 5 and 32, but got " + nodeWidth);
    }

    /**
     * The monitor type is read when this method is called, so a setMonitoringType made after that
     * point does not change the monitor it returns.
     */
    @Override
    protected SpatialPerformanceMonitor makePerformanceMonitor(String name) {
        // Any monitoring type other than JMX or METRICS gets the no-op monitor.
        if (getMonitoringType() == MonitorType.JMX)
            return new JMXSpatialPerformanceMonitor(name);
        else if (getMonitoringType() == MonitorType.METRICS)
            return new MetricsSpatialPerformanceMonitor(name);
        else
            return new NoSpatialPerformanceMonitor();
    }

    @Override
    public SpatialPerformanceMonitor getPerfMonitor() {
        // The cast holds only if the stored monitor is one made by makePerformanceMonitor above,
        // since every branch there returns a SpatialPerformanceMonitor.
        return (SpatialPerformanceMonitor) super.getPerfMonitor();
    }

    @Override
    protected DbStore<?, ?> makeStore(String name) {
        // The width is read once, so the factory is sized with the width in effect at this call.
        final int M = getNodeWidth();
        // The factory's precision flag is the inverse of singlePrecision.
        final RNodeFactory nodeFactory = new RNodeFactory(dims, M, compressed, !singlePrecision);
        // Parallel builders get an FJLockerStore and others a plain LockerStore. Both use the same
        // node factory and the same overrides.
        final LockerStore store = isParallel() ? new FJLockerStore(this) {
            @Override
            public <T> Node<Locker<AbstractReferencedObject>, T> allocateNode() {
                // Nodes come from the same factory that remove hands them back to, so allocation
                // and recycling share one factory per store.
                return nodeFactory.createRNode();
            }

            @Override
            public <T> Data<Locker<AbstractReferencedObject>, T> allocateData(Object obj) {
                // Each data entry wraps the given object in a new RData.
                return new RData(obj);
            }

            @Override
            protected void remove(Locker<AbstractReferencedObject> ref, AbstractReferencedObject<Locker<AbstractReferencedObject>> obj) {
                // The removed node is handed back to the factory only after the store has finished
                // removing it.
                super.remove(ref, obj);
                // Only RNode objects go back to the factory; other removed objects are not
                // recycled.
                if (obj instanceof RNode)
                    nodeFactory.recycleNode((RNode) obj);
            }

            @Override
            protected <R> void nullifyRef(AbstractReferencedObject<R> obj) {
                // After the base class clears the ref, the object's AABB is cleared as well. The
                // cast requires every object passed here to implement AABounded, otherwise a
                // ClassCastException is thrown.
                super.nullifyRef(obj);
                ((AABounded) obj).getAABB().clear();
            }
        }
                : new LockerStore(this) {

                    // These overrides match the parallel store's one for one, so a change to
                    // either anonymous class has to be made in both to keep the two store kinds
                    // consistent.
                    @Override
                    public <T> Node<Locker<AbstractReferencedObject>, T> allocateNode() {
                        return nodeFactory.createRNode();
                    }

                    @Override
                    public <T> Data<Locker<AbstractReferencedObject>, T> allocateData(Object obj) {
                        return new RData(obj);
                    }

                    @Override
                    protected void remove(Locker<AbstractReferencedObject> ref, AbstractReferencedObject<Locker<AbstractReferencedObject>> obj) {
                        super.remove(ref, obj);
                        if (obj instanceof RNode)
                            nodeFactory.recycleNode((RNode) obj);
                    }

                    @Override
                    protected <R> void nullifyRef(AbstractReferencedObject<R> obj) {
                        super.nullifyRef(obj);
                        ((AABounded) obj).getAABB().clear();
                    }
                };
        // The store takes the name given to makeStore.
        store.setName(name);
        return store;
    }

    @Override
    protected <R, T> Tree<R, T> makeTree(String name, Scheduler<R> scheduler) {
        // RTree takes its type parameters in the order <T, R>, the reverse of Tree<R, T>.
        final RTree<T, R> tree = new RTree(name, scheduler.getStore(), scheduler, this);
        // The RTree is built with raw types, so the compiler does not check its type arguments
        // against Tree<R, T>. The tree gets this builder as its configuration.
        return tree;
    }

    public int getDimensions() {
        return dims;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public boolean isSinglePrecision() {
        return singlePrecision;
    }

    public double getVolumeThresholdForDemote() {
        return volumeThresholdForDemote;
    }

    public double getVolumeThresholdForPromote() {
        return volumeThresholdForPromote;
    }

    /**
     * Package-private, like set_p.
     */
    int get_p() {
        return p;
    }

    /**
     * Boolean settings are stored as 1 or 0. DOUBLE is 1 when singlePrecision is false.
     */
    EnumMap<TreeParams, Number> getTreeParams() {
        // An EnumMap iterates in the enum's declaration order, so the parameters always come out
        // in a fixed order.
        final EnumMap<TreeParams, Number> params = new EnumMap<TreeParams, Number>(TreeParams.class);

        params.put(TreeParams.DIMENSIONS, dims);
        params.put(TreeParams.M, getNodeWidth());
        params.put(TreeParams.m, get_m());
        params.put(TreeParams.p, p);
        params.put(TreeParams.COMPRESSED, compressed ? 1 : 0);
        params.put(TreeParams.DOUBLE, singlePrecision ? 0 : 1);
        // The two thresholds are stored as Double and every other entry as Integer, so readers
        // must use Number accessors rather than cast to one boxed type.
        params.put(TreeParams.VOLUME_THRESHOLD_FOR_DEMOTE, volumeThresholdForDemote);
        params.put(TreeParams.VOLUME_THRESHOLD_FOR_PROMOTE, volumeThresholdForPromote);

        return params;
    }

    @Override
    public String toString() {
        // Appends this builder's own fields to DbBuilder's string and ends it with a closing
        // brace.
        return super.toString() + ", "
                + "dims=" + dims
                + ", singlePrecision=" + singlePrecision
                + ", compressed=" + compressed
                + ", p=" + p
                + ", volumeThresholdForDemote=" + volumeThresholdForDemote
                + ", volumeThresholdForPromote=" + volumeThresholdForPromote
                + '}';
    }
}
