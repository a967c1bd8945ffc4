/*
 * Exercises the fiber API of SpaceBaseImpl from inside Quasar fibers. It covers single-element
 * calls, element locks with timeouts, updaters, result sets and transactions, visitor and join
 * forms, asynchronous strands, queue backpressure and failure reporting. Each store gets a unique
 * name, two dimensions and node width 5. Each test runs its body through fiber, which starts a
 * fiber and waits for its result so that a failed assertion inside fails the test. Element i sits
 * at box(i), and the assertions rely on range(a, b) selecting exactly elements a to b and on
 * set(a, b) holding those same numbers.
 */
package co.paralleluniverse.spacebase.quasar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import co.paralleluniverse.common.monitoring.MonitorType;
import co.paralleluniverse.fibers.Fiber;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.ElementUpdater;
import co.paralleluniverse.spacebase.SpatialJoinVisitor;
import co.paralleluniverse.spacebase.SpatialModifyingVisitor;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialVisitor;
import co.paralleluniverse.strands.Strand;
import jsr166e.ForkJoinPool;

import static co.paralleluniverse.spacebase.SpaceBaseBulkTest.box;
import static co.paralleluniverse.spacebase.SpaceBaseBulkTest.range;
import static co.paralleluniverse.spacebase.SpaceBaseBulkTest.set;
import static org.junit.Assert.*;
import org.junit.Test;

/**
 * The fiber API, called from inside fibers. Element i is a unit box at (i, 0).
 */
public class FiberSpaceBaseTest {
    /**
     * Counter giving each store a distinct name, fiber-1, fiber-2 and so on, since a test may
     * build more than one store.
     */
    private static final AtomicInteger stores = new AtomicInteger();

    private static SpaceBaseImpl<Object, Integer> build(SpaceBaseBuilder builder) {
        // Fixes dimensions, node width and monitoring on top of whatever the caller set on the
        // builder, and casts to SpaceBaseImpl to reach methods such as getScheduler and
        // setDefaultTimeoutMillis.
        return (SpaceBaseImpl<Object, Integer>) builder.setDimensions(2).setNodeWidth(5).setMonitoringType(MonitorType.NONE).<Integer>build("fiber-" + stores.incrementAndGet());
    }

    private static SpaceBaseImpl<Object, Integer> build() {
        return build(new SpaceBaseBuilder());
    }

    private static <V> V fiber(Callable<V> body) throws Exception {
        // get blocks the calling thread until the fiber ends and throws if the body threw, so a
        // failure inside the fiber fails the test.
        return new Fiber<V>(body).start().get();
    }

    /**
     * Inserts elements 0 to n-1 at box(i) and returns their tokens in element order, so
     * tokens.get(i) belongs to element i.
     */
    private static List<SpatialToken> insert(SpaceBase<Integer> sb, int n) throws Exception {
        final List<SpatialToken> tokens = new ArrayList<SpatialToken>();
        for (int i = 0; i < n; i++)
            tokens.add(sb.insert(i, box(i)));
        return tokens;
    }

    /**
     * Collects the element of each updater so that a set of updaters can be compared with set(a,
     * b).
     */
    private static Set<Integer> elems(Set<ElementUpdater<Integer>> updaters) {
        final Set<Integer> set = new HashSet<Integer>();
        for (ElementUpdater<Integer> u : updaters)
            set.add(u.elem());
        return set;
    }

    @Test
    public void singleElementOperations() throws Exception {
        final SpaceBaseImpl<Object, Integer> sb = build();
        fiber(() -> {
            final SpatialToken t = sb.insert(1, box(1));
            sb.insert(2, box(2));
            assertTrue(sb.contains(t));
            assertEquals(1, (int) sb.getElement(t).getElement());
            // find matches element and bounds together, so element 1 is not found at box(2), where
            // element 2 lies.
            assertEquals(t, sb.find(1, box(1)));
            assertNull(sb.find(1, box(2)));
            sb.update(t, box(5));
            assertEquals(box(5), sb.getBounds(t));
            assertEquals(2, sb.size());
            assertEquals(1, sb.height());
            // With element 1 moved to box(5), the total bounds join box(2) and box(5): x from 2 to
            // 6, y from 0 to 1.
            assertEquals(AABB.create(2, 6, 0, 1), sb.totalBounds());
            sb.delete(t);
            assertFalse(sb.contains(t));
            // One remaining element plus 30 more, 31 in all, need three levels at node width 5,
            // against a single level for two elements.
            insert(sb, 30);
            assertEquals(3, sb.height());
            sb.clear();
            assertEquals(0, sb.size());
            return null;
        });
    }

    /**
     * A timed read of an element a writer holds open times out, and so does an untimed one under
     * a default timeout; on a pool of two workers, a read of another element still goes through.
     */
    @Test
    public void elementsAndTimeouts() throws Exception {
        // The store's executor here is a fork-join pool of two workers.
        final SpaceBaseImpl<Object, Integer> sb = build(new SpaceBaseBuilder().setExecutor(new ForkJoinPool(2, ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, true)));
        final SpatialToken t = fiber(() -> sb.insert(7, box(7)));
        final SpatialToken t8 = fiber(() -> sb.insert(8, box(8)));
        final CountDownLatch held = new CountDownLatch(1);
        final AtomicBoolean release = new AtomicBoolean();
        // The writer keeps element 7 open for write by spinning rather than parking until release
        // is set, and held signals that the write hold is in place.
        final Fiber<Object> writer = new Fiber<Object>(() -> {
            try (Element<Integer> e = sb.writeElement(t)) {
                assertEquals(7, (int) e.get());
                held.countDown();
                while (!release.get())
                    Thread.onSpinWait();
            }
            return null;
        }).start();
        fiber(() -> {
            held.await();
            try {
                // A timed read of the held element throws TimeoutException after 100 ms.
                sb.readElement(t, 100, TimeUnit.MILLISECONDS);
                fail();
            } catch (TimeoutException e) {
            }
            // With a default timeout set, the untimed read also gives up, but reports this as a
            // RuntimeException whose cause is the TimeoutException.
            sb.setDefaultTimeoutMillis(100);
            try {
                sb.readElement(t);
                fail();
            } catch (RuntimeException e) {
                assertTrue(e.getCause() instanceof TimeoutException);
            }
            // Element 8 is not held, so its read goes through while the writer is still spinning.
            try (Element<Integer> e = sb.readElement(t8, 2, TimeUnit.SECONDS)) {
                assertEquals(8, (int) e.get());
            }
            // The default is set back to -1 and the writer is released and joined before the last
            // read, so reading element 7 succeeds and still sees 7.
            sb.setDefaultTimeoutMillis(-1);
            release.set(true);
            writer.join();
            try (Element<Integer> e = sb.readElement(t)) {
                assertEquals(7, (int) e.get());
            }
            return null;
        });
    }

    @Test
    public void updatersResultSetsAndTransactions() throws Exception {
        final SpaceBaseImpl<Object, Integer> sb = build();
        fiber(() -> {
            final List<SpatialToken> tokens = insert(sb, 10);
            // The move made through the updater is visible through getBounds once the updater is
            // closed.
            try (ElementUpdater1<Integer> u = sb.update(tokens.get(3))) {
                assertEquals(3, (int) u.elem());
                u.update(box(103));
            }
            assertEquals(box(103), sb.getBounds(tokens.get(3)));
            // Element 3 now lies at 103, so range(0, 4) yields 0, 1, 2 and 4.
            try (ResultSet<Integer> rs = sb.query(range(0, 4))) {
                assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 4)), rs.getResultReadOnly());
            }
            // Elements in the update range come back only as updaters, so the read-only result
            // over range(0, 5) drops 4 and 5 as well as the moved 3, leaving 0, 1 and 2.
            try (ResultSet<Integer> rs = sb.queryForUpdate(range(0, 5), range(4, 9), false)) {
                assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), rs.getResultReadOnly());
                assertEquals(set(4, 9), elems(rs.getResultForUpdate()));
                // Element 9 is deleted through its updater while the result set is still open.
                for (ElementUpdater<Integer> u : rs.getResultForUpdate())
                    if (u.elem() == 9)
                        u.delete();
            }
            // transaction gives updaters for each element in range(6, 8), which move 6, 7 and 8 to
            // 206, 207 and 208.
            try (ResultSet<Integer> rs = sb.transaction(range(6, 8))) {
                for (ElementUpdater<Integer> u : rs.getResultForUpdate())
                    u.update(box(u.elem() + 200));
            }
            // A store-wide transaction inserts 50 and deletes element 0, so the size becomes 10 -
            // 1 (for 9) + 1 (for 50) - 1 (for 0) = 9.
            try (StoreUpdater1<Integer> su = sb.transaction()) {
                su.insert(50, box(50));
                su.delete(tokens.get(0));
            }
            assertEquals(9, sb.size());
            // range(50, 300) finds 50, element 3 at 103, and elements 6, 7 and 8 at 206 to 208.
            try (ResultSet<Integer> rs = sb.query(range(50, 300))) {
                assertEquals(new HashSet<Integer>(Arrays.asList(50, 3, 6, 7, 8)), rs.getResultReadOnly());
            }
            return null;
        });
    }

    @Test
    public void visitorForms() throws Exception {
        final SpaceBaseImpl<Object, Integer> sb = build();
        final SpaceBaseImpl<Object, Integer> other = build();
        fiber(() -> {
            insert(sb, 20);
            insert(other, 3);
            final Set<Integer> found = ConcurrentHashMap.newKeySet();
            // The visitor may be called concurrently, hence the concurrent set.
            sb.query(range(0, 4), new SpatialVisitor<Integer>() {
                @Override
                public void visit(Integer elem, SpatialToken token) {
                    found.add(elem);
                }

                @Override
                public void done() {
                }
            });
            assertEquals(set(0, 4), found);
            // Moves each element it receives to box(elem + 100), and is applied below through
            // three forms, each covering a single element.
            final SpatialModifyingVisitor<Integer> moveAway = new SpatialModifyingVisitor<Integer>() {
                @Override
                public void visit(ElementUpdater<Integer> entry) {
                    entry.update(box(entry.elem() + 100));
                }

                @Override
                public void done() {
                }
            };
            sb.queryForUpdate(range(0, 0), moveAway);
            sb.queryForUpdate(range(1, 1), true, moveAway);
            sb.transaction(range(2, 2), moveAway);
            // Elements 0, 1 and 2 now sit at 100 to 102, showing that each form applied its
            // update.
            try (ResultSet<Integer> rs = sb.query(range(100, 102))) {
                assertEquals(set(0, 2), rs.getResultReadOnly());
            }
            final AtomicInteger pairs = new AtomicInteger();
            final SpatialJoinVisitor<Integer, Integer> count = (e1, t1, e2, t2) -> pairs.incrementAndGet();
            // Join condition: containers must intersect and elements must share the same minimum
            // x.
            final co.paralleluniverse.spacebase.SpatialJoinQuery<Integer, Integer> same = new co.paralleluniverse.spacebase.SpatialJoinQuery<Integer, Integer>() {
                @Override
                public boolean queryContainers(AABB aabb1, AABB aabb2) {
                    return aabb1.intersects(aabb2);
                }

                @Override
                public boolean queryElements(AABB aabb1, Integer elem1, AABB aabb2, Integer elem2) {
                    return aabb1.min(0) == aabb2.min(0);
                }
            };
            // A self-join over elements at distinct x finds no pair, so no element is paired with
            // itself.
            sb.join(same, count);
            assertEquals(0, pairs.get());
            // other holds 0, 1 and 2 at x 0 to 2, but sb's 0, 1 and 2 were moved to 100 to 102, so
            // joins with other find nothing, with or without the extra range query.
            sb.join(other, same, count);
            assertEquals(0, pairs.get());
            sb.join(other, (co.paralleluniverse.spacebase.SpatialQuery) range(0, 10), same, count);
            assertEquals(0, pairs.get());
            // Moving element 3 onto box(4) puts two elements at x 4, and the self-join counts that
            // pair once rather than once in each order.
            sb.update(sb.find(3, box(3)), box(4));
            sb.join((co.paralleluniverse.spacebase.SpatialQuery) range(0, 10), same, count);
            assertEquals(1, pairs.get());
            return null;
        });
    }

    /**
     * Asynchronous calls return at once; a fiber may not block inside an open result set, nor
     * open a second one.
     */
    @Test
    public void asynchronousStrandAndBlockRules() throws Exception {
        final SpaceBaseImpl<Object, Integer> sb = build();
        fiber(() -> {
            // Asynchronous mode is set for the current strand only: inserts return at once, and
            // joinAllPendingOperations waits for them before the size is read.
            sb.setCurrentStrandAsynchronous(true);
            assertTrue(sb.isCurrentStrandAsynchronous());
            insert(sb, 20);
            sb.joinAllPendingOperations();
            sb.setCurrentStrandAsynchronous(false);
            assertEquals(20, sb.size());
            // While a result set is open the fiber may neither block, since sleep throws with the
            // message below, nor open a second query.
            try (ResultSet<Integer> rs = sb.query(range(0, 4))) {
                try {
                    Strand.sleep(1);
                    fail();
                } catch (IllegalStateException e) {
                    assertEquals("Cannot block or yield inside a SpaceBase transaction", e.getMessage());
                }
                try {
                    sb.query(range(5, 9));
                    fail();
                } catch (IllegalStateException e) {
                }
            }
            // Once the first set is closed, a new query works normally.
            try (ResultSet<Integer> rs = sb.query(range(5, 9))) {
                assertEquals(set(5, 9), rs.getResultReadOnly());
            }
            return null;
        });
    }

    /**
     * Fibers and threads insert asynchronously at once; backpressure keeps the pending jobs near
     * the limit, and every insert lands.
     */
    @Test
    public void backpressureThrottlesSubmitters() throws Exception {
        // Backpressure of 5 pending jobs, with six fibers each inserting 200 elements
        // asynchronously, 1200 in all.
        final SpaceBaseImpl<Object, Integer> sb = build(new SpaceBaseBuilder().setQueueBackpressure(5));
        final AtomicInteger maxPending = new AtomicInteger();
        final List<Fiber<Object>> fibers = new ArrayList<Fiber<Object>>();
        for (int f = 0; f < 6; f++) {
            final int first = f * 200;
            fibers.add(new Fiber<Object>(() -> {
                sb.setCurrentStrandAsynchronous(true);
                for (int i = first; i < first + 200; i++) {
                    sb.insert(i, box(i));
                    // Samples the scheduler's pending count after each insert and keeps the
                    // largest value seen.
                    maxPending.accumulateAndGet(sb.getScheduler().numPending(), Math::max);
                }
                return null;
            }).start());
        }
        for (Fiber<Object> f : fibers)
            f.join();
        // Pending operations are awaited from a fiber, after every submitting fiber has finished.
        fiber(() -> {
            sb.joinAllPendingOperations();
            assertEquals(1200, sb.size());
            return null;
        });
        // The bound allows the limit plus one job for each of the six submitters.
        assertTrue("pending jobs went to " + maxPending.get(), maxPending.get() <= 5 + 6);
    }

    /**
     * A job that fails reaches the builder's UncaughtExceptionHandler and the caller.
     */
    @Test
    public void failingJobReachesHandlerAndCaller() throws Exception {
        final List<Throwable> handled = new CopyOnWriteArrayList<Throwable>();
        // The handler records each exception the store passes to it, from whatever thread.
        final SpaceBaseImpl<Object, Integer> sb = build(new SpaceBaseBuilder().setUncaughtExceptionHandler((t, e) -> handled.add(e)));
        fiber(() -> {
            insert(sb, 20);
            try {
                // The visitor throws on every element, and the caller receives that same
                // IllegalStateException without a UserException wrapper.
                sb.query(range(0, 19), new SpatialVisitor<Integer>() {
                    @Override
                    public void visit(Integer elem, SpatialToken token) {
                        throw new IllegalStateException("visitor failed");
                    }

                    @Override
                    public void done() {
                    }
                });
                fail();
            } catch (IllegalStateException e) {
                assertEquals("visitor failed", e.getMessage());
            }
            // The failed query leaves all 20 elements in place.
            assertEquals(20, sb.size());
            return null;
        });
        // Checked after the fiber has ended: the handler has seen the same failure as the caller.
        assertFalse(handled.isEmpty());
        assertEquals("visitor failed", handled.get(0).getMessage());
    }
}
