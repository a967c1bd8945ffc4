package co.paralleluniverse.db.tree.monitoring;

import javax.management.MXBean;

/**
 * The shape of a tree, computed from the tree when read.
 */
@MXBean
public interface StructuralMonitor {
    /**
     * Levels of nodes; a tree that is only its root has height 1.
     */
    int getHeight();

    int getNodeCount();

    int getElementCount();
}
