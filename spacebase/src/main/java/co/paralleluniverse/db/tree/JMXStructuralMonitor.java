/*
 * Reports a tree's height, node count and element count as JMX attributes by walking the whole
 * tree through visitTree with a counting visitor and waiting for the walk to finish. The
 * constructor registers the bean under the tree's name, and unregisterMBean removes it by the
 * ObjectName that registration returned. Each getter starts its own full walk, so reading all
 * three attributes walks the tree three times.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.db.tree.monitoring.JMXPerformanceMonitor;
import co.paralleluniverse.db.tree.monitoring.StructuralMonitor;

import java.util.concurrent.atomic.AtomicInteger;
import javax.management.ObjectName;

/**
 * JMX view of a tree's structure, registered as {@code PUDB:type=Structure,name=<store>}. Each
 * read walks the whole tree.
 */
public class JMXStructuralMonitor implements StructuralMonitor {
    private final Tree tree;
    private final ObjectName mbeanName;

    public JMXStructuralMonitor(Tree tree) {
        this.tree = tree;
        this.mbeanName = JMXPerformanceMonitor.register(this, "PUDB", "Structure", tree.getName());
    }

    public void unregisterMBean() {
        JMXPerformanceMonitor.unregister(mbeanName);
    }

    @Override
    public int getHeight() {
        return count()[0];
    }

    @Override
    public int getNodeCount() {
        return count()[1];
    }

    @Override
    public int getElementCount() {
        return count()[2];
    }

    /**
     * Returns height, node count and element count.
     */
    private int[] count() {
        // Starts at -1 so that a walk visiting no node yields height 0; if levels 0 to 2 are seen,
        // height is 2 + 1 = 3.
        final AtomicInteger maxLevel = new AtomicInteger(-1);
        final AtomicInteger nodes = new AtomicInteger();
        final AtomicInteger elements = new AtomicInteger();
        tree.visitTree(new TreeVisitor<Object>() {
            @Override
            public void visitNode(Object info, int level) {
                nodes.incrementAndGet();
                maxLevel.accumulateAndGet(level, Math::max);
            }

            @Override
            public void visitChild(Object info, int level) {
            }

            @Override
            public void visitElement(Object info, int level, Object elem) {
                elements.incrementAndGet();
            }
        }).join();
        return new int[]{maxLevel.get() + 1, nodes.get(), elements.get()};
    }
}
