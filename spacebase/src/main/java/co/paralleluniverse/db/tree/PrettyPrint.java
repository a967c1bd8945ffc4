/*
 * Adds one line for each node as the visit reaches it and one for each element, and print writes
 * them in the order they were added.
 */
package co.paralleluniverse.db.tree;

import java.io.PrintStream;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Collects every node and element during a shared descend, then prints them indented by level.
 */
public class PrettyPrint<R, T> extends VisitAll<R, T> {
    private final Collection<String> lines = new ConcurrentLinkedQueue<String>();

    public PrettyPrint() {
        super((byte) 1);
    }

    @Override
    public void run(Scheduler.Task<R> task, Node<R, T> node) {
        lines.add(indent(node.getLevel()) + node);
        super.run(task, node);
    }

    @Override
    protected void visitData(Scheduler.Task<R> task, Data<R, T> data) {
        lines.add(indent(-1) + data);
    }

    /**
     * Two spaces per step of 10 minus level: level 0 gets 20 spaces, elements (passed -1) get 22,
     * and levels 10 and above get none.
     */
    private static String indent(int level) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10 - level; i++)
            sb.append("  ");
        return sb.toString();
    }

    public void print(PrintStream out) {
        for (String line : lines)
            out.println(line);
    }
}
