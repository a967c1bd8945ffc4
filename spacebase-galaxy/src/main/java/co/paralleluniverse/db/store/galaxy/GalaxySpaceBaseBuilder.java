package co.paralleluniverse.db.store.galaxy;

import co.paralleluniverse.db.tree.ConcurrentScheduler;
import co.paralleluniverse.db.tree.DbStore;
import co.paralleluniverse.spacebase.quasar.SpaceBaseBuilder;

/**
 * Builds a SpaceBase for fibers whose tree lives in the data grid:
 * {@code new GalaxySpaceBaseBuilder().setDimensions(2).build("name")}. Every grid node that builds
 * it uses the same name and parameters; the first one creates the root.
 */
public class GalaxySpaceBaseBuilder extends SpaceBaseBuilder {
    private GlxNodeSelector selector;

    /**
     * Names the grid node that runs an operation on a subtree; with none, all run here.
     */
    public GalaxySpaceBaseBuilder setNodeSelector(GlxNodeSelector selector) {
        verifyNotBuilt();
        this.selector = selector;
        return this;
    }

    @Override
    protected DbStore<?, ?> makeStore(String name) {
        final GalaxyStore store = new GalaxyStore(this, selector);
        // the scheduler listens on a topic named after the store
        store.setName(name);
        return store;
    }

    @Override
    protected <R, Txn> ConcurrentScheduler<R, Txn> makeScheduler(DbStore<R, Txn> store) {
        return (ConcurrentScheduler) ((GalaxyStore) store).makeScheduler(this);
    }
}
