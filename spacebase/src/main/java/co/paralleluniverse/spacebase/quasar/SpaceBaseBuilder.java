package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.tree.SyncFactory;
import co.paralleluniverse.spacebase.AbstractSpaceBaseBuilder;
import co.paralleluniverse.spacebase.RTree;

import jsr166e.ForkJoinPool;

/**
 * Builds a SpaceBase for fibers: {@code new SpaceBaseBuilder().setDimensions(2).build("name")}. It
 * runs on a ForkJoinPool in async mode; build makes one when none was set.
 */
public class SpaceBaseBuilder extends AbstractSpaceBaseBuilder<SpaceBaseBuilder> {
    @Override
    protected SpaceBaseBuilder self() {
        return this;
    }

    @Override
    protected SyncFactory<?> getSyncFactory() {
        return new SyncFactory<QuasarSync>() {
            @Override
            public QuasarSync newSync() {
                return new QuasarSync();
            }
        };
    }

    public <T> SpaceBase<T> build(String name) {
        if (!isParallel())
            setExecutor(new ForkJoinPool(Runtime.getRuntime().availableProcessors(), ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, true));
        return new SpaceBaseImpl<Object, T>((RTree<T, Object>) buildTree(name));
    }
}
