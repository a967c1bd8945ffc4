/*
 * Gives the shared builder what plain threads need: getSyncFactory supplies a factory that makes a
 * new SpaceBaseSync on each call, and build wraps the tree from buildTree in a SpaceBaseImpl.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.SyncFactory;

/**
 * Builds a SpaceBase for plain threads:
 * {@code new SpaceBaseBuilder().setDimensions(2).build("name")}.
 */
public class SpaceBaseBuilder extends AbstractSpaceBaseBuilder<SpaceBaseBuilder> {
    @Override
    protected SpaceBaseBuilder self() {
        return this;
    }

    @Override
    protected SyncFactory<?> getSyncFactory() {
        return new SyncFactory<SpaceBaseSync>() {
            @Override
            public SpaceBaseSync newSync() {
                return new SpaceBaseSync();
            }
        };
    }

    public <T> SpaceBase<T> build(String name) {
        // The cast assumes buildTree produced an RTree, and the element type T is not checked at
        // run time.
        return new SpaceBaseImpl<T>((RTree<T, ?>) buildTree(name));
    }
}
