/*
 * Runs the thread API against eight store configurations that vary dimensions, single precision,
 * node width, deferred locking, executor and compression. Each test builds a fresh store through
 * build, which turns the executor name into a four-thread pool, a four-thread fork-join pool or no
 * executor. The helpers box and query let the same checks run in two or three dimensions. One test
 * applies random inserts, updates and deletes and compares every answer with its own list of
 * boxes; the other checks that an exception thrown by a query callback reaches the caller.
 */
package co.paralleluniverse.spacebase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import co.paralleluniverse.common.monitoring.MonitorType;
import co.paralleluniverse.db.tree.UserException;
import jsr166e.ForkJoinPool;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * The thread API through SpaceBaseBuilder, for each kind of store.
 */
@RunWith(Parameterized.class)
public class SpaceBaseTest {
    /**
     * Each row gives dims, single, width, deferred, executor and compressed in constructor order,
     * and the name pattern puts them in the test's display name.
     */
    @Parameterized.Parameters(name = "{0}D single={1} width={2} deferred={3} executor={4} compressed={5}")
    public static Collection<Object[]> kinds() {
        return Arrays.asList(new Object[][]{
            {2, false, 5, false, "none", false}, {3, true, 32, false, "none", false}, {2, true, 5, true, "pool", false},
            {3, false, 8, true, "none", false}, {2, false, 5, true, "none", true}, {3, true, 6, false, "pool", true},
            {2, false, 5, true, "fork-join", false}, {3, false, 6, true, "fork-join", true}});
    }

    private final int dims;
    private final boolean single;
    private final int width;
    private final boolean deferred;
    private final String executor;
    private final boolean compressed;

    public SpaceBaseTest(int dims, boolean single, int width, boolean deferred, String executor, boolean compressed) {
        this.compressed = compressed;
        this.dims = dims;
        this.single = single;
        this.width = width;
        this.deferred = deferred;
        this.executor = executor;
    }

    private SpaceBase<Integer> build(String name) {
        final SpaceBaseBuilder builder = new SpaceBaseBuilder().setDimensions(dims).setNodeWidth(width)
                .setSinglePrecision(single).setCompressed(compressed).setDeferredLocking(deferred).setMonitoringType(MonitorType.NONE);
        // Any other name, such as none, leaves the builder's executor unset.
        if (executor.equals("pool"))
            builder.setExecutor(new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
        else if (executor.equals("fork-join"))
            builder.setExecutor(new ForkJoinPool(4, ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, true));
        return builder.build(name);
    }

    private AABB box(double x, double y, double size) {
        // In three dimensions the z extent repeats the x extent, so the same calls give a cube or
        // a square and serve both cases.
        return dims == 2 ? AABB.create(x, x + size, y, y + size) : AABB.create(x, x + size, y, y + size, x, x + size);
    }

    private Set<Integer> query(SpaceBase<Integer> sb, final AABB region) {
        final Set<Integer> found = new HashSet<Integer>();
        // Descends into any container that intersects the region and reports each intersecting
        // element.
        sb.query(new SpatialQuery<Integer>() {
            @Override
            public Result queryContainer(AABB aabb) {
                return aabb.intersects(region) ? Result.SOME : Result.NONE;
            }

            @Override
            public boolean queryElement(AABB aabb, Integer elem) {
                return aabb.intersects(region);
            }
        }, new SpatialVisitor<Integer>() {
            @Override
            public void visit(Integer elem, SpatialToken token) {
                // Visits may run concurrently, so adding to the HashSet is synchronized; a false
                // from add means an element was reported twice, which fails the test.
                synchronized (found) {
                    assertTrue("visited twice: " + elem, found.add(elem));
                }
            }

            @Override
            public void done() {
            }
        });
        return found;
    }

    @Test
    public void insertQueryUpdateDeleteKeepAnswersRight() {
        final SpaceBase<Integer> sb = build("basic");
        // The fixed seed gives every run the same boxes. Corners lie in [0, 100) and sizes are
        // below 3, so every box fits inside box(0, 0, 200).
        final Random rnd = new Random(7);
        final int n = 300;
        final List<SpatialToken> tokens = new ArrayList<SpatialToken>();
        final List<AABB> boxes = new ArrayList<AABB>();
        for (int i = 0; i < n; i++) {
            final AABB b = box(rnd.nextDouble() * 100, rnd.nextDouble() * 100, rnd.nextDouble() * 3);
            boxes.add(b);
            tokens.add(sb.insert(i, b));
        }
        assertEquals(n, sb.size());
        final AABB all = box(0, 0, 200);
        assertEquals(n, query(sb, all).size());
        // Every third element (0, 3, 6, ...) is moved to a new unit box and every fourth from 1
        // (1, 5, 9, ...) is deleted. Element 9 is moved and then deleted, and boxes ends up with
        // null for each deleted one.
        for (int i = 0; i < n; i += 3) {
            final AABB b = box(rnd.nextDouble() * 100, rnd.nextDouble() * 100, 1);
            sb.update(tokens.get(i), b);
            boxes.set(i, b);
        }
        for (int i = 1; i < n; i += 4)
            sb.delete(tokens.get(i));
        for (int i = 1; i < n; i += 4)
            boxes.set(i, null);

        final AABB region = box(20, 30, 40);
        final Set<Integer> expected = new HashSet<Integer>();
        int size = 0;
        for (int i = 0; i < n; i++) {
            if (boxes.get(i) == null) {
                assertFalse(sb.contains(tokens.get(i)));
                continue;
            }
            size++;
            assertTrue(sb.contains(tokens.get(i)));
            // Stored bounds only have to contain the box that was given, not equal it.
            assertTrue(sb.getBounds(tokens.get(i)).contains(boxes.get(i)));
            if (boxes.get(i).intersects(region))
                expected.add(i);
        }
        assertEquals(size, sb.size());
        assertEquals(expected, query(sb, region));
        // Element 0 was moved but never deleted, so find with its current bounds must return its
        // token.
        assertEquals(tokens.get(0), sb.find(0, sb.getBounds(tokens.get(0))));

        // Removing each remaining element must bring the size to 0 and make queries return
        // nothing.
        for (int i = 0; i < n; i++) {
            if (boxes.get(i) != null)
                sb.delete(tokens.get(i));
        }
        assertEquals(0, sb.size());
        assertTrue(query(sb, region).isEmpty());
        sb.shutdown();
    }

    @Test
    public void failingQueryReachesCallerAndTreeStaysUsable() {
        final SpaceBase<Integer> sb = build("failing");
        sb.insert(1, box(0, 0, 1));
        // queryContainer throws, and the call must surface this as a UserException wrapping the
        // original exception with its message intact.
        try {
            sb.query(new SpatialQuery<Integer>() {
                @Override
                public Result queryContainer(AABB aabb) {
                    throw new IllegalStateException("boom");
                }

                @Override
                public boolean queryElement(AABB aabb, Integer elem) {
                    return true;
                }
            }, new SpatialVisitor<Integer>() {
                @Override
                public void visit(Integer elem, SpatialToken token) {
                }

                @Override
                public void done() {
                }
            });
            fail();
        } catch (UserException e) {
            assertEquals("boom", e.getCause().getMessage());
        }
        // The store must still take writes after the failed query, giving 2 elements.
        sb.insert(2, box(5, 5, 1));
        assertEquals(2, sb.size());
        sb.shutdown();
    }
}
