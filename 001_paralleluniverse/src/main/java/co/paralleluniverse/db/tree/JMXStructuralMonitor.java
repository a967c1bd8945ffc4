package co.paralleluniverse.db.tree;

import co.paralleluniverse.db.tree.monitoring.StructuralMonitor;

/**
 * JMX view of a tree's structure.
 */
public class JMXStructuralMonitor implements StructuralMonitor {
    private final Tree tree;

    public JMXStructuralMonitor(Tree tree) {
        this.tree = tree;
    }

    public void unregisterMBean() {
    }
}
