/*
 * Checks rules of the thread API and its underlying store that the parameterized tests do not
 * reach. These cover which builder settings are refused and when, and how element visitors see an
 * element through its Transactional wrapper. They also cover the compatibility of the store's S, P
 * and X lock modes, the element limit taken from the licence, and what visitTree and prettyPrint
 * report. Most tests build their own store from builder(), a two-dimensional builder with
 * monitoring off. The licence test runs the nested Capacity class in a child JVM because the limit
 * is fixed once per JVM.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.monitoring.MonitorType;
import co.paralleluniverse.db.api.Transactional;
import co.paralleluniverse.db.store.memory.Locker;
import co.paralleluniverse.db.store.memory.LockerStore;
import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.CapacityExceededException;
import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.ElementVisitor;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Node;

import co.paralleluniverse.db.quasar.DBaseImpl;
import co.paralleluniverse.db.tree.TreeVisitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;
import org.junit.Test;

public class SpaceBaseRulesTest {
    /**
     * Returns a new two-dimensional builder with monitoring off on every call, so one test's
     * settings never carry into another.
     */
    private static SpaceBaseBuilder builder() {
        return new SpaceBaseBuilder().setDimensions(2).setMonitoringType(MonitorType.NONE);
    }

    @Test
    public void badSettingsAreRefused() {
        // Four dimensions is refused by the setter itself with IllegalArgumentException, while an
        // oversized node width is refused with IllegalStateException.
        try {
            builder().setDimensions(4);
            fail();
        } catch (IllegalArgumentException e) {
        }
        try {
            builder().setNodeWidth(40);
            fail();
        } catch (IllegalStateException e) {
        }
        // Both setters accept these values, and only build rejects the pair, with the exact
        // message asserted below.
        try {
            builder().setNodeWidth(8).set_m(8).build("m");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("m must be between 0 and M", e.getMessage());
        }
        // getOptimisticLockingHeight returns the first argument given to setOptimisticLocking, 2
        // here.
        assertEquals(2, builder().setOptimisticLocking(2, 3).getOptimisticLockingHeight());
        final SpaceBaseBuilder b = builder();
        // Once a builder has built a store it is frozen: even after that store is shut down, a
        // further setter throws IllegalStateException.
        b.build("built").shutdown();
        try {
            b.setCompressed(true);
            fail();
        } catch (IllegalStateException e) {
        }
    }

    @Test
    public void elementsAreReadAndWrittenThroughVisitors() {
        // Elements here are mutable StringBuilders, so each visitor's effect on the shared
        // instance can be observed.
        final SpaceBase<StringBuilder> sb = new SpaceBaseBuilder().setDimensions(2).setMonitoringType(MonitorType.NONE).build("elements");
        final StringBuilder elem = new StringBuilder("x");
        // The wrapper hands out the same builder for reads and appends 'w' each time write access
        // is requested, which leaves a mark for every write access in the final string.
        final SpatialToken token = sb.insert(new Transactional<StringBuilder>() {
            @Override
            public StringBuilder getForRead() {
                return elem;
            }

            @Override
            public StringBuilder getForWrite() {
                return elem.append('w');
            }
        }, AABB.create(0, 1, 0, 1));
        final AtomicReference<String> seen = new AtomicReference<String>();
        // Trace: the write asks getForWrite, giving "xw", then the visitor appends '!', giving
        // "xw!". The read sees exactly that, so one write access took place and reads did not
        // append.
        sb.writeElement(token, new ElementVisitor<StringBuilder>() {
            @Override
            public void visit(StringBuilder e) {
                e.append('!');
            }
        });
        sb.readElement(token, new ElementVisitor<StringBuilder>() {
            @Override
            public void visit(StringBuilder e) {
                seen.set(e.toString());
            }
        });
        assertEquals("xw!", seen.get());
        sb.delete(token);
        // After delete, readElement still accepts the token, but its visitor receives null, which
        // String.valueOf(Object) turns into the text "null".
        sb.readElement(token, new ElementVisitor<StringBuilder>() {
            @Override
            public void visit(StringBuilder e) {
                seen.set(String.valueOf(e));
            }
        });
        assertEquals("null", seen.get());
        sb.shutdown();
    }

    @Test
    public void lockerStoreLocks() {
        // Supplies node and data allocation inline, so createNode yields an ArrayRNode whose
        // reference can be locked directly; a and b are two separate transactions contending for
        // it.
        final LockerStore store = new LockerStore(builder()) {
            @Override
            public <T> Node<Locker<AbstractReferencedObject>, T> allocateNode() {
                return new ArrayRNode(2, 5, true);
            }

            @Override
            public <T> Data<Locker<AbstractReferencedObject>, T> allocateData(Object data) {
                return new RData(data);
            }
        };
        final Locker<AbstractReferencedObject> ref = store.createNode().getRef();
        final Object a = store.newTransaction(null), b = store.newTransaction(null);
        // Compatibility as checked here: S shares with S but blocks X, P admits S but not a second
        // P, and X held by one transaction blocks S from the other.
        store.lock(ref, LockMode.S, a);
        assertTrue("shared shares", store.tryLock(ref, LockMode.S, b));
        assertFalse("shared excludes exclusive", store.tryLock(ref, LockMode.X, b));
        store.unlock(ref, LockMode.S, b);
        store.unlock(ref, LockMode.S, a);
        store.lock(ref, LockMode.P, a);
        assertTrue("provisional admits shared", store.tryLock(ref, LockMode.S, b));
        assertFalse("provisional excludes provisional", store.tryLock(ref, LockMode.P, b));
        store.unlock(ref, LockMode.S, b);
        // a still holds P here and takes X on top of it, and amHoldingX confirms that the
        // exclusive hold belongs to a.
        store.lock(ref, LockMode.X, a);
        assertTrue(store.amHoldingX(ref, a));
        assertFalse("exclusive excludes", store.tryLock(ref, LockMode.S, b));
        store.unlock(ref, LockMode.X, a);
        // b's X succeeds although a never unlocked P, so after a released X nothing of a's left on
        // the reference blocks X.
        assertTrue(store.tryLock(ref, LockMode.X, b));
    }

    /**
     * The licence's element limit is read once per JVM, so this runs in a JVM of its own.
     */
    @Test
    public void elementLimitOfTheLicence() throws Exception {
        // Starts the same java binary with the test classpath, an empty licence file and a
        // three-element cap, running Capacity's main; stderr is merged into stdout so a stack
        // trace shows up in the failure message.
        final Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                "-Dco.paralleluniverse.spacebase.license.file=/dev/null", "-Dtest.license.max-elements=3", Capacity.class.getName())
                .redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from stalling on a full pipe, and exit
        // code 0 together with the word OK means every step in Capacity passed.
        final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("OK"));
    }

    /**
     * Entry point for the child JVM; it signals failure with exit code 2 if a fourth insert is
     * accepted, or by printing the size instead of OK.
     */
    public static class Capacity {
        public static void main(String[] args) {
            final SpaceBase<Integer> sb = builder().build("capacity");
            final SpatialToken first = sb.insert(1, AABB.create(0, 1, 0, 1));
            sb.insert(2, AABB.create(0, 1, 0, 1));
            sb.insert(3, AABB.create(0, 1, 0, 1));
            // With three elements stored, the fourth insert must throw CapacityExceededException.
            try {
                sb.insert(4, AABB.create(0, 1, 0, 1));
                System.exit(2);
            } catch (CapacityExceededException e) {
            }
            // Deleting one element frees a slot, so the next insert succeeds and the size is 3
            // again; the limit counts live elements, not every insert ever made.
            sb.delete(first);
            sb.insert(5, AABB.create(0, 1, 0, 1));
            System.out.println(sb.size() == 3 ? "OK" : "size " + sb.size());
            System.exit(0);
        }
    }

    /**
     * visitTree reports every node with its level, every entry, and every element one level below
     * its leaf; prettyPrint prints a line for each node and element.
     */
    @Test
    public void visitTreeAndPrettyPrintShowEveryNodeAndElement() throws Exception {
        // Reaches the RTree directly through the fiber-API builder and DBaseImpl, with node width
        // 5 so that 30 elements force a tree of several levels.
        final RTree<Integer, ?> tree = (RTree<Integer, ?>) ((DBaseImpl) new co.paralleluniverse.spacebase.quasar.SpaceBaseBuilder()
                .setDimensions(2).setNodeWidth(5).setMonitoringType(MonitorType.NONE).build("visit-tree")).getTree();
        for (int i = 0; i < 30; i++)
            tree.insert(i, AABB.create(i, i + 1, 0, 1)).join();
        final Set<Integer> levels = new ConcurrentSkipListSet<Integer>(), elems = new ConcurrentSkipListSet<Integer>();
        final AtomicInteger nodes = new AtomicInteger(), entries = new AtomicInteger();
        // Counts nodes and child entries, records each level a node reports, and collects the
        // elements, each of which must report level -1.
        tree.visitTree(new TreeVisitor<Integer>() {
            @Override
            public void visitNode(Object info, int level) {
                nodes.incrementAndGet();
                levels.add(level);
            }

            @Override
            public void visitChild(Object info, int level) {
                entries.incrementAndGet();
            }

            @Override
            public void visitElement(Object info, int level, Integer elem) {
                assertEquals(-1, level);
                elems.add(elem);
            }
        }).join();
        final AtomicInteger height = new AtomicInteger();
        tree.height(height).join();
        // Node levels must fill exactly height distinct values with the top one at height-1, so a
        // gap or extra level fails one of these checks.
        assertEquals(height.get(), levels.size());
        assertEquals(height.get() - 1, (int) ((ConcurrentSkipListSet<Integer>) levels).last());
        assertEquals(30, elems.size());
        // Each entry is a child node or an element: every node except the root is an entry of its
        // parent, plus the 30 elements, hence nodes - 1 + 30.
        assertEquals(nodes.get() - 1 + 30, entries.get());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        tree.prettyPrint(new PrintStream(out, true, "UTF-8"));
        // One printed line per node plus one per element, so for example 8 nodes would give 38
        // lines.
        assertEquals(nodes.get() + 30, out.toString("UTF-8").split("\n").length);
    }
}
