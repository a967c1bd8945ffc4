package co.paralleluniverse.db.store.galaxy;

import co.paralleluniverse.db.tree.Scheduler;

/**
 * Chooses a node, returned as a short, for the given operation and reference.
 */
public interface GlxNodeSelector {
    /**
     * Selects a node for the given operation and reference.
     */
    short selectNode(Scheduler.Operation<GlxRef, ?> op, GlxRef current);
}
