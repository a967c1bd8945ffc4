/*
 * Collects tree settings through chained setters, each of which throws once an instance has been
 * built and otherwise returns the builder. buildTree runs the verify hook, creates the performance
 * monitor, marks the builder built, and then makes a store, a scheduler over that store, and
 * finally the tree over the scheduler. The executor type decides the mode: a ForkJoinPool makes
 * the builder parallel, forces deferred locking and turns off propagation during descent. Some
 * setters depend on one another, so calling them in a different order can give a different result.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.monitoring.FlightRecorderMessageFactory;
import co.paralleluniverse.common.monitoring.MonitorType;
import co.paralleluniverse.db.tree.monitoring.JMXPerformanceMonitor;
import co.paralleluniverse.db.tree.monitoring.MetricsPerformanceMonitor;
import co.paralleluniverse.db.tree.monitoring.NoPerformanceMonitor;
import co.paralleluniverse.db.tree.monitoring.PerfMXBean;
import co.paralleluniverse.db.tree.monitoring.PerformanceMonitor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import jsr166e.ForkJoinPool;

public abstract class DbBuilder {
    static {
        // Runs Init.init once, when the class is first initialized and before any builder can
        // exist.
        Init.init();
    }

    //<editor-fold defaultstate="collapsed" desc="members">
    ///////// members ///////////////////////////////////
    private final Product product;
    private ExecutorService executor;
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    /**
     * Defaults to true but is turned off whenever deferred locking is enabled, and
     * setPropagateDuringDescend refuses to turn it back on while deferred locking is on.
     */
    private boolean propagateDuringDescend = true;
    private boolean optimistic = true;
    private int optimisticLockingHeight = 1;
    /**
     * Stored as a byte; setOptimisticLocking only accepts 1 to 10, so the cast there never loses
     * value.
     */
    private byte optimisticRetryLimit = 3;
    private boolean deferredLocking = false;
    private boolean wideLocks = false;
    private boolean climb = true;
    private MonitorType monitorType = MonitorType.JMX;
    private PerformanceMonitor perfMonitor;
    private int queueBackpressure = 0;
    private int contentionBackpressure = 0;
    /**
     * nodeWidth and m start at 10 and 3, which is the same pair that setNodeWidth(10) would
     * derive.
     */
    private int nodeWidth = 10;
    private int m = 3;
    /**
     * Flipped to true by buildTree and never reset, so every setter throws after the first build.
     */
    private boolean built = false;
    //</editor-fold>

    public DbBuilder(Product product) {
        this.product = product;
    }

    public DbBuilder setExecutor(ThreadPoolExecutor executor) {
        verifyNotBuilt();
        this.executor = executor;
        return this;
    }

    /**
     * A ForkJoinPool makes isParallel true, so deferred locking is forced on here and
     * setDeferredLocking(false) is later ignored.
     */
    public DbBuilder setExecutor(ForkJoinPool executor) {
        verifyNotBuilt();
        this.executor = executor;
        this.deferredLocking = true;
        this.propagateDuringDescend = false;
        return this;
    }

    public DbBuilder setQueueBackpressure(int queueBackpressure) {
        verifyNotBuilt();
        this.queueBackpressure = queueBackpressure;
        return this;
    }

    public DbBuilder setContentionBackpressure(int contentionBackpressure) {
        verifyNotBuilt();
        this.contentionBackpressure = contentionBackpressure;
        return this;
    }

    public DbBuilder setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        verifyNotBuilt();
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
        return this;
    }

    public DbBuilder setPessimisticLocking() {
        verifyNotBuilt();
        this.optimistic = false;
        return this;
    }

    /**
     * Only retryLimit is range-checked; height is stored as given.
     */
    public DbBuilder setOptimisticLocking(int height, int retryLimit) {
        verifyNotBuilt();
        if (retryLimit < 1 || retryLimit > 10)
            throw new IllegalArgumentException("retryLimit must be between 1 and 10 but is " + retryLimit);
        this.optimistic = true;
        this.optimisticLockingHeight = height;
        this.optimisticRetryLimit = (byte) retryLimit;   
        return this;
    }

    public DbBuilder setDeferredLocking(boolean deferredLocking) {
        verifyNotBuilt();
        // When parallel, a request to disable deferred locking is dropped, so the value forced by
        // setExecutor(ForkJoinPool) stays.
        if (isParallel() && !deferredLocking) // it's ignored when parallel
            return this;
        this.deferredLocking = deferredLocking;
        if (deferredLocking)
            this.propagateDuringDescend = false;
        return this;
    }

    public DbBuilder setWideLocks(boolean value) {
        verifyNotBuilt();
        this.wideLocks = value;
        return this;
    }

    public DbBuilder setPropagateDuringDescend(boolean propagateDuringDescend) {
        verifyNotBuilt();
        // Passing false is always allowed; passing true fails only if deferred locking is already
        // on, so calling this with true before setDeferredLocking(true) is silently overridden.
        if (this.deferredLocking && propagateDuringDescend)
            throw new IllegalStateException("Cannot set to true when deferred-locking is on");
        this.propagateDuringDescend = propagateDuringDescend;
        return this;
    }

    public DbBuilder setMonitoringType(MonitorType type) {
        verifyNotBuilt();
        this.monitorType = type;
        return this;
    }

    public DbBuilder setClimb(boolean climb) {
        verifyNotBuilt();
        this.climb = climb;
        return this;
    }

    ///////// Tree creation ///////////////////////////////////
    protected void verify() {
    }

    /**
     * Hook for subclasses, empty by default; setNodeWidth calls it before storing the value, so a
     * subclass can reject a width by throwing.
     */
    protected void verifyNodeWidth(int nodeWidth) {
    }

    protected PerformanceMonitor makePerformanceMonitor(String name) {
        // MonitorType values other than JMX and METRICS get a NoPerformanceMonitor; the other two
        // are named after the product and the tree.
        if (getMonitoringType() == MonitorType.JMX)
            return new JMXPerformanceMonitor(product.getName(), name, PerfMXBean.class);
        else if (getMonitoringType() == MonitorType.METRICS)
            return new MetricsPerformanceMonitor(product.getName(), name);
        else
            return new NoPerformanceMonitor();
    }

    protected Tree buildTree(String name) {
        // If verify throws, built stays false and the settings can still be changed.
        verify();
        // The monitor is assigned before the store, scheduler and tree are made, so getPerfMonitor
        // already returns it while they are being built.
        this.perfMonitor = makePerformanceMonitor(name);
        this.built = true;

        // Store, then scheduler, then tree: each factory takes the previous one's result.
        return makeTree(name, makeScheduler(makeStore(name)));
    }

    protected abstract <R, T> DbStore<R, T> makeStore(String name);

    protected <R, Txn> ConcurrentScheduler<R, Txn> makeScheduler(DbStore<R, Txn> store) {
        // The builder itself is passed in, so the scheduler is given every setting on this
        // builder.
        if (isParallel())
            return new ForkJoinScheduler<>(store, this);
        else
            return new ThreadBoundScheduler<>(store, this);
    }

    protected abstract SyncFactory<?> getSyncFactory();

    protected abstract <R, T> Tree<R, T> makeTree(String name, Scheduler<R> scheduler);

    protected void verifyNotBuilt() {
        if (built)
            throw new IllegalStateException("Builder settings cannot be changed after an instance has been built");
    }

    Product getProduct() {
        return product;
    }

    public DbBuilder setNodeWidth(int value) {
        verifyNotBuilt();
        verifyNodeWidth(value);
        this.nodeWidth = value;
        // m becomes 30% of the width, truncated: a width of 10 gives 3, and a width of 16 gives 4
        // (from 4.8).
        this.m = (int) (0.3 * this.nodeWidth); // set default m
        return this;
    }

    public DbBuilder set_M(int value) {
        verifyNotBuilt();
        // Sets nodeWidth directly; unlike setNodeWidth it skips verifyNodeWidth and leaves m as it
        // was.
        this.nodeWidth = value;
        return this;
    }

    public DbBuilder set_m(int value) {
        verifyNotBuilt();
        this.m = value;
        return this;
    }

    public boolean isParallel() {
        // A null executor or a ThreadPoolExecutor gives false; only the jsr166e ForkJoinPool
        // counts as parallel.
        return executor instanceof ForkJoinPool;
    }
    public ExecutorService getExecutor() {
        return executor;
    }

    public int getQueueBackpressure() {
        return queueBackpressure;
    }

    public int getContentionBackpressure() {
        return contentionBackpressure;
    }

    public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
        return uncaughtExceptionHandler;
    }

    public boolean isOptimisticLocking() {
        return optimistic;
    }

    public int getOptimisticLockingHeight() {
        return optimisticLockingHeight;
    }

    public int getOptimisticLockingRetryLimit() {
        return optimisticRetryLimit;
    }

    public boolean isDeferredLocking() {
        return deferredLocking;
    }

    public boolean isPropagateDuringDescend() {
        return propagateDuringDescend;
    }

    public boolean isWideLocks() {
        return wideLocks;
    }

    public MonitorType getMonitoringType() {
        return monitorType;
    }

    public boolean isClimb() {
        return climb;
    }

    public int getNodeWidth() {
        return nodeWidth;
    }

    public int get_m() {
        return m;
    }

    public PerformanceMonitor getPerfMonitor() {
        // Null until buildTree has run.
        return perfMonitor;
    }

    protected FlightRecorderMessageFactory getFlightRecorderMessageFactory() {
        return product.getFlightRecorderMessageFactory();
    }

    @Override
    public String toString() {
        return "DbBuilder:parallel=" + isParallel() + ", executor=" + executor + ", propagateDuringDescend=" + propagateDuringDescend + ", optimistic=" + optimistic + ", optimisticLockingHeight=" + optimisticLockingHeight + ", optimisticRetryLimit=" + optimisticRetryLimit + ", deferredLocking=" + deferredLocking + ", wideLocks=" + wideLocks + ", climb=" + climb + ", nodeWidth=" + nodeWidth + ", m=" + m;
    }
}
