package co.paralleluniverse.db.tree;

/**
 * Makes the syncers that jobs complete, so each API hands out its own kind of sync.
 */
public interface SyncFactory<S extends Syncer> {
    S newSync();
}
