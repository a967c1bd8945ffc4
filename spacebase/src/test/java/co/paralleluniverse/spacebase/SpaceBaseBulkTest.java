/*
 * Drives the store's bulk, transactional, join and asynchronous operations from plain threads,
 * once for each executor kind: none, a four-thread ThreadPoolExecutor, or a four-thread async-mode
 * ForkJoinPool. Stores come from build, which records them so the @After method shuts every one
 * down, and fills them with elements 0..n-1, where element i is a unit box at x = i. Results are
 * gathered by a set visitor into plain sets and compared with sets from the static helpers. range
 * selects by a box's min x, which for these boxes is the element value itself. Concurrency tests
 * run readers or writers on extra threads and check what they collected only after join.
 */
package co.paralleluniverse.spacebase;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import co.paralleluniverse.common.monitoring.MonitorType;
import co.paralleluniverse.db.api.Sync;
import jsr166e.ForkJoinPool;

import static org.junit.Assert.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * The thread API's operations over many elements, on the thread-bound scheduler and with a pool.
 * Element i is a unit box at (i, 0).
 */
@RunWith(Parameterized.class)
public class SpaceBaseBulkTest {
    @Parameterized.Parameters(name = "executor={0}")
    public static Collection<Object[]> kinds() {
        // build matches these strings by name; any other value would keep the builder's default
        // executor.
        return Arrays.asList(new Object[][]{{"none"}, {"pool"}, {"fork-join"}});
    }

    private final String executor;
    private final List<SpaceBase<Integer>> bases = new ArrayList<SpaceBase<Integer>>();

    public SpaceBaseBulkTest(String executor) {
        this.executor = executor;
    }

    @After
    public void shutdown() {
        for (SpaceBase<Integer> sb : bases)
            sb.shutdown();
    }

    private SpaceBase<Integer> build(String name, int n) {
        // With node width 5, even a few dozen elements force a tree of several levels.
        final SpaceBaseBuilder builder = new SpaceBaseBuilder().setDimensions(2).setNodeWidth(5).setDeferredLocking(true).setMonitoringType(MonitorType.NONE);
        if (executor.equals("pool"))
            builder.setExecutor(new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
        else if (executor.equals("fork-join"))
            builder.setExecutor(new ForkJoinPool(4, ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, true));
        final SpaceBase<Integer> sb = builder.build(name);
        bases.add(sb);
        // The inserts finish before build returns, so each test starts with elements 0..n-1 in
        // place.
        for (int i = 0; i < n; i++)
            sb.insert(i, box(i));
        return sb;
    }

    public static AABB box(double x) {
        return AABB.create(x, x + 1, 0, 1);
    }

    /**
     * Elements whose x lies in [from, to].
     */
    public static BoundedSpatialQuery<Integer> range(final double from, final double to) {
        return new BoundedSpatialQuery<Integer>() {
            @Override
            public AABB getBounds() {
                // The bounds reach to + 1 because element to's box ends there on x; y covers 0..1
                // like every test box.
                return AABB.create(from, to + 1, 0, 1);
            }

            @Override
            public Result queryContainer(AABB aabb) {
                // A container is pruned only when its x range lies wholly left of from or right of
                // to.
                return aabb.max(0) < from || aabb.min(0) > to ? Result.NONE : Result.SOME;
            }

            @Override
            public boolean queryElement(AABB aabb, Integer elem) {
                // Matching on min x alone means element i matches exactly when from ≤ i ≤ to; for
                // example, range(10, 19) excludes 9 even though 9's box reaches x = 10.
                return aabb.min(0) >= from && aabb.min(0) <= to;
            }
        };
    }

    public static Set<Integer> set(int from, int to) {
        final Set<Integer> set = new HashSet<Integer>();
        // Inclusive at both ends, like range.
        for (int i = from; i <= to; i++)
            set.add(i);
        return set;
    }

    private static Set<Integer> elems(Set<ElementUpdater<Integer>> updaters) {
        final Set<Integer> set = new HashSet<Integer>();
        for (ElementUpdater<Integer> u : updaters)
            set.add(u.elem());
        return set;
    }

    private static Set<Integer> query(SpaceBase<Integer> sb, SpatialQuery<Integer> query) {
        final Set<Integer> found = new HashSet<Integer>();
        sb.query(query, new SpatialSetVisitor<Integer>() {
            @Override
            public void visit(Set<Integer> resultReadOnly, Set<ElementUpdater<Integer>> resultForUpdate) {
                found.addAll(resultReadOnly);
                // A plain query must hand over nothing for update.
                assertTrue(resultForUpdate.isEmpty());
            }
        });
        return found;
    }

    /**
     * Moves the even elements it gets 100 to the right and deletes the odd ones.
     */
    private static class MoveEvenDeleteOdd implements SpatialModifyingVisitor<Integer> {
        boolean done;

        @Override
        public void visit(ElementUpdater<Integer> entry) {
            if (entry.elem() % 2 == 0)
                entry.update(box(entry.elem() + 100));
            else
                entry.delete();
        }

        @Override
        public void done() {
            done = true;
        }
    }

    @Test
    public void setQueryGetsAllMatchesInOneCall() {
        final SpaceBase<Integer> sb = build("bulk-set", 40);
        assertEquals(set(10, 19), query(sb, range(10, 19)));
    }

    @Test
    public void queryForUpdateMovesAndDeletes() {
        final SpaceBase<Integer> sb = build("bulk-qfu", 40);
        final MoveEvenDeleteOdd visitor = new MoveEvenDeleteOdd();
        // Within 10..19, the five odd elements are deleted and the five even ones move to
        // 110..118, leaving 35 of 40.
        sb.queryForUpdate(range(10, 19), visitor);
        assertTrue(visitor.done);
        assertEquals(35, sb.size());
        // 10..19 are now either gone or moved past 100, so only 0..9 remain in this range.
        assertEquals(set(0, 9), query(sb, range(0, 19)));
        assertEquals(new HashSet<Integer>(Arrays.asList(10, 12, 14, 16, 18)), query(sb, range(100, 200)));
    }

    /**
     * Atomic: a reader waits until the visit and its changes end; not atomic: it runs meanwhile.
     */
    @Test
    public void queryForUpdateAtomicHoldsReadersOff() throws Exception {
        for (final boolean atomic : new boolean[]{true, false}) {
            final SpaceBase<Integer> sb = build("bulk-atomic-" + atomic, 40);
            final AtomicBoolean readDuringVisit = new AtomicBoolean();
            // Only element 10 runs the probe: it updates itself, then starts a reader over 0..200
            // and waits up to 500 ms for it, all while still inside the visit.
            sb.queryForUpdate(range(10, 12), atomic, new SpatialModifyingVisitor<Integer>() {
                @Override
                public void visit(ElementUpdater<Integer> entry) {
                    if (entry.elem() != 10)
                        return;
                    entry.update(box(110));
                    final CountDownLatch read = new CountDownLatch(1);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            query(sb, range(0, 200));
                            read.countDown();
                        }
                    }).start();
                    try {
                        // True means the reader finished while the visit was still running.
                        readDuringVisit.set(read.await(500, TimeUnit.MILLISECONDS));
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public void done() {
                }
            });
            // An atomic visit must hold the reader until it ends, so the wait times out; a
            // non-atomic one lets the reader through.
            assertEquals(!atomic, readDuringVisit.get());
            // In both modes, element 10's move to x = 110 is in place after the call.
            assertTrue(query(sb, range(110, 110)).contains(10));
        }
    }

    @Test
    public void queryForUpdateSplitsReadAndUpdateSets() {
        final SpaceBase<Integer> sb = build("bulk-rfu", 20);
        for (final boolean readForUpdate : new boolean[]{false, true}) {
            final List<Set<Integer>> sets = new ArrayList<Set<Integer>>();
            // The read range is 0..5 and the update range is 4..9, so they overlap on 4 and 5.
            sb.queryForUpdate(range(0, 5), range(4, 9), readForUpdate, new SpatialSetVisitor<Integer>() {
                @Override
                public void visit(Set<Integer> resultReadOnly, Set<ElementUpdater<Integer>> resultForUpdate) {
                    sets.add(new HashSet<Integer>(resultReadOnly));
                    sets.add(elems(resultForUpdate));
                }
            });
            // Without readForUpdate, 4 and 5 go only to the update set (read-only 0..3, update
            // 4..9); with it, they stay read-only (0..5) and the update set is 6..9.
            assertEquals(readForUpdate ? set(0, 5) : set(0, 3), sets.get(0));
            assertEquals(readForUpdate ? set(6, 9) : set(4, 9), sets.get(1));
        }
    }

    @Test
    public void updateOneElementThroughUpdater() {
        final SpaceBase<Integer> sb = build("bulk-update", 10);
        final SpatialToken token = sb.find(3, box(3));
        final MoveEvenDeleteOdd visitor = new MoveEvenDeleteOdd();
        // 3 is odd, so the visitor deletes it and its token no longer resolves.
        sb.update(token, visitor);
        assertTrue(visitor.done);
        assertFalse(sb.contains(token));
        final SpatialToken four = sb.find(4, box(4));
        sb.update(four, visitor);
        // 4 is even, so it moves to x = 104 and its bounds follow.
        assertEquals(box(104), sb.getBounds(four));
    }

    /**
     * Each transaction moves the element inside the region out and the one outside in; a reader
     * beside it always finds exactly one.
     */
    @Test
    public void transactionIsAtomicToConcurrentReader() throws Exception {
        final SpaceBase<Integer> sb = build("bulk-txn", 60);
        final SpatialToken a = sb.find(10, box(10));
        final SpatialToken b = sb.find(50, box(50));
        final AtomicBoolean stop = new AtomicBoolean();
        // Written only by the reader thread and read after join, which makes those writes visible
        // here.
        final List<Set<Integer>> seen = new ArrayList<Set<Integer>>();
        final Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stop.get()) {
                    // Any read of x = 200 that finds zero or two elements is recorded as a partly
                    // seen transaction.
                    final Set<Integer> found = query(sb, range(200, 200));
                    if (found.size() != 1)
                        seen.add(found);
                }
            }
        });
        // a (element 10) moves to 200 before the reader starts, so exactly one element is there
        // from the first read.
        sb.update(a, box(200));
        reader.start();
        for (int i = 0; i < 200; i++) {
            final boolean even = i % 2 == 0;
            sb.transaction(new SpatialTransaction<Integer>() {
                @Override
                public void run(StoreUpdater<Integer> updater) {
                    // Even rounds send a home and b to 200, odd rounds the reverse, so seeing only
                    // part of a transaction would leave zero or two elements at 200.
                    updater.update(even ? a : b, box(even ? 10 : 50));
                    updater.update(even ? b : a, box(200));
                }
            });
        }
        stop.set(true);
        reader.join();
        assertEquals("reader saw part of a transaction", new ArrayList<Set<Integer>>(), seen);
        final SpatialToken[] inserted = new SpatialToken[1];
        sb.transaction(new SpatialTransaction<Integer>() {
            @Override
            public void run(StoreUpdater<Integer> updater) {
                // A token from an insert inside a transaction stays usable after the transaction
                // ends.
                inserted[0] = updater.insert(1000, box(1000));
                updater.delete(b);
            }
        });
        assertEquals(box(1000), sb.getBounds(inserted[0]));
        assertFalse(sb.contains(b));
        // One insert and one delete leave the count at 60.
        assertEquals(60, sb.size());
    }

    @Test
    public void boundedTransactionsChangeTheRegion() {
        final SpaceBase<Integer> sb = build("bulk-region", 30);
        final MoveEvenDeleteOdd visitor = new MoveEvenDeleteOdd();
        // In region 0..3, elements 1 and 3 are deleted and 0 and 2 move to 100 and 102.
        sb.transaction(range(0, 3), visitor);
        assertTrue(visitor.done);
        // The whole region is for update, so nothing arrives read-only; both 20 and 21 are
        // deleted.
        sb.transaction(range(20, 21), new SpatialSetVisitor<Integer>() {
            @Override
            public void visit(Set<Integer> resultReadOnly, Set<ElementUpdater<Integer>> resultForUpdate) {
                assertTrue(resultReadOnly.isEmpty());
                for (ElementUpdater<Integer> u : resultForUpdate)
                    u.delete();
            }
        });
        // 30 minus the deletions of 1, 3, 20 and 21 gives 26.
        assertEquals(26, sb.size());
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 2)), query(sb, range(100, 200)));
        assertEquals(set(22, 29), query(sb, range(20, 29)));
    }

    /**
     * Pairs of elements at most 2 apart on x.
     */
    private static final SpatialJoinQuery<Integer, Integer> NEAR = new SpatialJoinQuery<Integer, Integer>() {
        @Override
        public boolean queryContainers(AABB aabb1, AABB aabb2) {
            // Containers can pair only if their x ranges come within 2 of each other, which any
            // matching element pair inside them needs.
            return aabb1.min(0) - 2 <= aabb2.max(0) && aabb2.min(0) - 2 <= aabb1.max(0);
        }

        @Override
        public boolean queryElements(AABB aabb1, Integer elem1, AABB aabb2, Integer elem2) {
            return Math.abs(aabb1.min(0) - aabb2.min(0)) <= 2;
        }
    };

    private static class Pairs implements SpatialJoinVisitor<Integer, Integer> {
        final List<String> pairs = new ArrayList<String>();

        @Override
        public synchronized void visit(Integer elem1, SpatialToken token1, Integer elem2, SpatialToken token2) {
            // Each pair is recorded smaller value first, so both orders give the same string.
            pairs.add(Math.min(elem1, elem2) + "-" + Math.max(elem1, elem2));
        }
    }

    /**
     * Expected pairs among from..to with |i − j| ≤ 2 and j < n; self also requires i < j, so each
     * unordered pair counts once and no element pairs with itself.
     */
    private static Set<String> nearPairs(int n, int from, int to, boolean self) {
        final Set<String> pairs = new HashSet<String>();
        for (int i = from; i <= to; i++)
            for (int j = from; j <= to; j++)
                if (Math.abs(i - j) <= 2 && (self ? i < j : true) && j < n)
                    pairs.add(Math.min(i, j) + "-" + Math.max(i, j));
        return pairs;
    }

    @Test
    public void joinsGetExactlyTheAcceptedPairs() {
        final SpaceBase<Integer> sb = build("bulk-join", 40);
        Pairs pairs = new Pairs();
        sb.join(NEAR, pairs);
        // Gaps of 1 and 2 among 40 elements give 39 + 38 = 77 pairs, and each must arrive exactly
        // once.
        assertEquals(nearPairs(40, 0, 39, true), new HashSet<String>(pairs.pairs));
        assertEquals("a pair came twice", pairs.pairs.size(), new HashSet<String>(pairs.pairs).size());

        pairs = new Pairs();
        // The query limits both sides of the self-join to 10..20.
        sb.join((SpatialQuery) range(10, 20), NEAR, pairs);
        assertEquals(nearPairs(40, 10, 20, true), new HashSet<String>(pairs.pairs));

        final SpaceBase<Integer> other = build("bulk-join-other", 5);
        pairs = new Pairs();
        sb.join(other, NEAR, pairs);
        // Each j in the 5-element store pairs with the i in sb within 2 of it: 3 + 4 + 5 + 5 + 5 =
        // 22.
        assertEquals(22, pairs.pairs.size());
        pairs = new Pairs();
        sb.join(other, (SpatialQuery) range(0, 1), NEAR, pairs);
        // With both sides limited to 0..1, the four visits (0,0), (0,1), (1,0), (1,1) reduce to
        // three distinct strings.
        assertEquals(new HashSet<String>(Arrays.asList("0-0", "0-1", "1-1")), new HashSet<String>(pairs.pairs));
        assertEquals(4, pairs.pairs.size());

        // A SpaceBase that is not one of the library's own stores, built as a proxy that returns
        // null; joining with it must throw IllegalArgumentException.
        final SpaceBase<Integer> foreign = (SpaceBase<Integer>) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SpaceBase.class}, (proxy, method, args) -> null);
        try {
            sb.join(foreign, NEAR, pairs);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Four threads insert, move and delete at once; afterwards size and every bound are right.
     */
    @Test
    public void concurrentWritersKeepSizeAndBounds() throws Exception {
        // Each of the four threads owns its own block of 100 slots in tokens, so no slot is
        // written by two threads.
        final SpaceBase<Integer> sb = build("bulk-concurrent", 0);
        final List<Thread> threads = new ArrayList<Thread>();
        final SpatialToken[] tokens = new SpatialToken[400];
        for (int t = 0; t < 4; t++) {
            final int first = t * 100;
            threads.add(new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = first; i < first + 100; i++)
                        tokens[i] = sb.insert(i, box(i));
                    // Even indices move to i + 1000; then indices that are 1 mod 4 are deleted, 25
                    // per thread.
                    for (int i = first; i < first + 100; i += 2)
                        sb.update(tokens[i], box(i + 1000));
                    for (int i = first + 1; i < first + 100; i += 4)
                        sb.delete(tokens[i]);
                    // A query running among the writes; its result is not checked.
                    query(sb, range(first, first + 100));
                }
            }));
        }
        for (Thread t : threads)
            t.start();
        for (Thread t : threads)
            t.join();
        // 400 inserts minus 100 deletions.
        assertEquals(300, sb.size());
        for (int i = 0; i < 400; i++)
            assertEquals(i % 4 == 1 ? null : box(i % 2 == 0 ? i + 1000 : i), sb.getBounds(tokens[i]));
        // The 200 even elements now have min x from 1000 to 1398.
        assertEquals(200, query(sb, range(1000, 1400)).size());
    }

    @Test
    public void asynchronousCallsReturnAtOnceAndCompleteLater() throws Exception {
        final SpaceBase<Integer> sb = build("bulk-async", 0);
        // Asynchronous mode is set on the calling thread, and operations then return at once.
        sb.setCurrentThreadAsynchronous(true);
        assertTrue(sb.isCurrentThreadAsynchronous());
        final List<SpatialToken> tokens = new ArrayList<SpatialToken>();
        for (int i = 0; i < 50; i++)
            tokens.add(sb.insert(i, box(i)));
        // Waits for the pending inserts before checking that each token resolves.
        sb.joinAllPendingOperations();
        for (SpatialToken t : tokens)
            assertTrue(sb.contains(t));
        // In asynchronous mode the call returns a Sync to wait on; deleting 1, 3, 5, 7 and 9
        // leaves 45.
        final Sync sync = sb.queryForUpdate(range(0, 9), new MoveEvenDeleteOdd());
        assertTrue(sync.join(1, TimeUnit.SECONDS));
        assertTrue(sync.isDone());
        sb.setCurrentThreadAsynchronous(false);
        assertFalse(sb.isCurrentThreadAsynchronous());
        assertEquals(45, sb.size());
        assertNotNull(sb.createCollection().add(1));
    }

    /**
     * A visitor that fails after asking for changes: the caller gets its exception, nothing is
     * applied, and the store goes on.
     */
    @Test
    public void failingVisitorReachesCallerAndChangesNothing() {
        final SpaceBase<Integer> sb = build("bulk-fail", 20);
        try {
            sb.transaction(range(0, 9), new SpatialSetVisitor<Integer>() {
                @Override
                public void visit(Set<Integer> resultReadOnly, Set<ElementUpdater<Integer>> resultForUpdate) {
                    for (ElementUpdater<Integer> u : resultForUpdate)
                        u.delete();
                    // The visitor throws after asking to delete all of 0..9, and none of those
                    // deletions may take effect.
                    throw new IllegalStateException("visitor failed");
                }
            });
            fail();
        } catch (IllegalStateException e) {
            assertEquals("visitor failed", e.getMessage());
        }
        try {
            sb.transaction(new SpatialTransaction<Integer>() {
                @Override
                public void run(StoreUpdater<Integer> updater) {
                    updater.insert(99, box(99));
                    // The same rule for a free-form transaction: the insert of 99 must be
                    // discarded.
                    throw new IllegalStateException("transaction failed");
                }
            });
            fail();
        } catch (IllegalStateException e) {
        }
        // All 20 elements remain, none moved.
        assertEquals(20, sb.size());
        assertEquals(set(0, 19), query(sb, range(0, 200)));
    }
}
