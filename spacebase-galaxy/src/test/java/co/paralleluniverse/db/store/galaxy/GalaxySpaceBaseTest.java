package co.paralleluniverse.db.store.galaxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import co.paralleluniverse.common.monitoring.MonitorType;
import co.paralleluniverse.db.quasar.DBaseImpl;
import co.paralleluniverse.db.tree.DbStore;
import co.paralleluniverse.fibers.Fiber;
import co.paralleluniverse.galaxy.Grid;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.ElementUpdater;
import co.paralleluniverse.spacebase.SpatialQuery;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialVisitor;
import co.paralleluniverse.spacebase.quasar.Element;
import co.paralleluniverse.spacebase.quasar.ResultSet;
import co.paralleluniverse.spacebase.quasar.SpaceBase;
import co.paralleluniverse.spacebase.quasar.SpaceBaseBuilder;
import co.paralleluniverse.spacebase.quasar.StoreUpdater1;

import jsr166e.ForkJoinPool;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * A SpaceBase kept in the data grid, used from fibers, against the in-memory one.
 */
@RunWith(Parameterized.class)
public class GalaxySpaceBaseTest {
    @Parameterized.Parameters(name = "{0}D compressed={1}")
    public static Collection<Object[]> kinds() {
        return Arrays.asList(new Object[][]{{2, false}, {3, true}});
    }

    private static final AtomicInteger stores = new AtomicInteger();
    private final int dims;
    private final boolean compressed;

    public GalaxySpaceBaseTest(int dims, boolean compressed) {
        this.dims = dims;
        this.compressed = compressed;
    }

    private static <V> V fiber(Callable<V> body) throws Exception {
        return new Fiber<V>(body).start().get();
    }

    private <B extends SpaceBaseBuilder> B configure(B builder) {
        builder.setDimensions(dims).setNodeWidth(5).setCompressed(compressed).setMonitoringType(MonitorType.NONE);
        return builder;
    }

    /**
     * A store of this name as grid node id sees it, its pool's threads bound to that node.
     */
    private SpaceBase<Integer> build(final String name, final int node, final GlxNodeSelector selector) {
        final Grid grid = Grid.getInstance((short) node);
        return grid.runAs(() -> configure(new GalaxySpaceBaseBuilder().setNodeSelector(selector))
                .setExecutor(new ForkJoinPool(2, grid.threadFactory(), null, true)).<Integer>build(name));
    }

    private AABB box(double x, double y) {
        return dims == 2 ? AABB.create(x, x + 1, y, y + 1) : AABB.create(x, x + 1, y, y + 1, x, x + 1);
    }

    /**
     * Elements whose x lies in [x0, x1], all of a container wholly inside; serializable, so that
     * it can be shipped to other nodes.
     */
    private static class Region implements SpatialQuery<Integer>, Serializable {
        private final double x0, x1;

        Region(double x0, double x1) {
            this.x0 = x0;
            this.x1 = x1;
        }

        @Override
        public Result queryContainer(AABB aabb) {
            if (aabb.max(0) < x0 || aabb.min(0) > x1)
                return Result.NONE;
            return aabb.min(0) >= x0 && aabb.max(0) <= x1 ? Result.ALL : Result.SOME;
        }

        @Override
        public boolean queryElement(AABB aabb, Integer elem) {
            return aabb.min(0) >= x0 && aabb.min(0) <= x1;
        }
    }

    private static SpatialQuery<Integer> region(double x0, double x1) {
        return new Region(x0, x1);
    }

    private static Set<Integer> query(SpaceBase<Integer> sb, SpatialQuery<Integer> query) throws Exception {
        try (ResultSet<Integer> rs = sb.query(query)) {
            return new HashSet<Integer>(rs.getResultReadOnly());
        }
    }

    private static Set<Integer> visit(SpaceBase<Integer> sb, SpatialQuery<Integer> query) throws Exception {
        final Set<Integer> visited = Collections.synchronizedSet(new HashSet<Integer>());
        sb.query(query, new SpatialVisitor<Integer>() {
            @Override
            public void visit(Integer elem, SpatialToken token) {
                visited.add(elem);
            }

            @Override
            public void done() {
            }
        });
        return visited;
    }

    /**
     * The same random inserts, moves, deletes, element writes, query-for-update and transaction on
     * both stores; returns the answers of a few region queries on each.
     */
    private List<Set<Integer>> workload(SpaceBase<Integer> sb) throws Exception {
        final Random random = new Random(7);
        final List<SpatialToken> tokens = new ArrayList<SpatialToken>();
        for (int i = 0; i < 60; i++)
            tokens.add(sb.insert(i, box(random.nextInt(100), random.nextInt(100))));
        for (int i = 0; i < 60; i += 3)
            sb.update(tokens.get(i), box(random.nextInt(100), random.nextInt(100)));
        for (int i = 1; i < 60; i += 7)
            sb.delete(tokens.get(i));
        try (Element<Integer> e = sb.writeElement(tokens.get(2))) {
            assertEquals(2, (int) e.get());
        }
        try (Element<Integer> e = sb.readElement(tokens.get(4))) {
            assertEquals(4, (int) e.get());
        }
        try (ResultSet<Integer> rs = sb.queryForUpdate(region(0, 30), region(20, 50), false)) {
            for (ElementUpdater<Integer> u : rs.getResultForUpdate())
                u.update(box(200, 0));
        }
        try (StoreUpdater1<Integer> su = sb.transaction()) {
            su.insert(1000, box(300, 0));
            su.delete(tokens.get(5));
        }
        final List<Set<Integer>> answers = new ArrayList<Set<Integer>>();
        answers.add(new HashSet<Integer>(Arrays.asList(sb.size())));
        for (int x = 0; x < 100; x += 25)
            answers.add(query(sb, region(x, x + 30)));
        answers.add(query(sb, region(200, 300)));
        answers.add(visit(sb, region(0, 60)));
        return answers;
    }

    @Test
    public void sameAnswersAsTheInMemoryStore() throws Exception {
        final SpaceBase<Integer> inMemory = configure(new SpaceBaseBuilder()).build("mem-" + stores.incrementAndGet());
        final SpaceBase<Integer> inGrid = build("grid-" + stores.incrementAndGet(), 0, null);
        assertEquals(fiber(() -> workload(inMemory)), fiber(() -> workload(inGrid)));
    }

    @Test
    public void anotherNodeFindsTheStoreAndItsParameters() throws Exception {
        final String name = "shared-" + stores.incrementAndGet();
        final SpaceBase<Integer> first = build(name, 0, null);
        final List<Set<Integer>> answers = fiber(() -> workload(first));
        final SpaceBase<Integer> second = build(name, 1, null);
        fiber(() -> {
            assertEquals(answers.get(0), new HashSet<Integer>(Arrays.asList(second.size())));
            assertEquals(answers.get(1), query(second, region(0, 30)));
            return null;
        });
        try {
            final Grid grid = Grid.getInstance((short) 2);
            grid.runAs(() -> configure(new GalaxySpaceBaseBuilder()).setNodeWidth(6)
                    .setExecutor(new ForkJoinPool(2, grid.threadFactory(), null, true)).build(name));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().matches("Distributed store has .* Distributed store: .* nodeWidth=5 .* Configuration: .* nodeWidth=6 .*"));
        }
    }

    /**
     * Grid node 1 deletes and moves elements that node 0 inserted into leaves split since; both
     * nodes then give the same answers.
     */
    @Test
    public void anotherNodeWritesAfterSplits() throws Exception {
        final String name = "splits-" + stores.incrementAndGet();
        final SpaceBase<Integer> first = build(name, 0, null), second = build(name, 1, null);
        fiber(() -> {
            for (int i = 0; i < 12; i++)
                first.insert(i, box(i * 5, 0));
            second.delete(second.find(7, box(35, 0)));
            second.update(second.find(3, box(15, 0)), box(500, 0));
            assertEquals(Collections.singleton(3), query(first, region(500, 501)));
            assertEquals(11, first.size());
            assertEquals(query(first, region(0, 500)), query(second, region(0, 500)));
            return null;
        });
    }

    /**
     * An element read by its token, on either grid node, can then be moved or deleted from either.
     */
    @Test(timeout = 30000)
    public void writesAfterGetElementFinish() throws Exception {
        final String name = "gets-" + stores.incrementAndGet();
        final SpaceBase<Integer> first = build(name, 0, null), second = build(name, 1, null);
        fiber(() -> {
            for (int i = 0; i < 12; i++)
                first.insert(i, box(i * 5, 0));
            final SpatialToken token = second.find(8, box(40, 0));
            assertEquals(Integer.valueOf(8), second.getElement(token).getElement());
            second.update(token, box(500, 0)).join();
            // a token holds its node's ref, so each grid node finds its own
            final SpatialToken moved = first.find(8, box(500, 0));
            assertEquals(Integer.valueOf(8), first.getElement(moved).getElement());
            first.delete(moved).join();
            assertEquals(11, second.size());
            return null;
        });
    }

    /**
     * Subtrees whose node lines have odd ids run on grid node 1; queries give the same answers.
     */
    @Test
    public void partsShippedToAnotherNodeGiveTheSameAnswers() throws Exception {
        final String name = "shipped-" + stores.incrementAndGet();
        final AtomicInteger shipped = new AtomicInteger();
        final GlxNodeSelector selector = (op, ref) -> {
            if (ref.getId() % 2 == 0)
                return (short) 0;
            shipped.incrementAndGet();
            return (short) 1;
        };
        final SpaceBase<Integer> local = build(name, 0, selector);
        build(name, 1, null);
        final List<Set<Integer>> answers = fiber(() -> workload(local));
        assertTrue(shipped.get() > 0);
        final SpaceBase<Integer> reference = build("unshipped-" + stores.incrementAndGet(), 0, null);
        assertEquals(fiber(() -> workload(reference)), answers);
    }

    /**
     * Each grid node sends the subtrees whose node lines have ids of the other node's parity there.
     */
    private static final GlxNodeSelector BY_PARITY = (op, ref) -> (short) (ref.getId() % 2);

    /**
     * Visitor queries over the whole store and over part of it, from either grid node: the parts
     * wholly inside the query are shipped with the query that takes all.
     */
    @Test(timeout = 30000)
    public void visitorQueriesShipSubtreesWhollyInside() throws Exception {
        final String name = "visits-" + stores.incrementAndGet();
        final List<SpaceBase<Integer>> nodes = Arrays.asList(build(name, 0, BY_PARITY), build(name, 1, BY_PARITY));
        fiber(() -> {
            for (int i = 0; i < 30; i++)
                nodes.get(0).insert(i, box(i * 3, 0));
            for (SpaceBase<Integer> sb : nodes) {
                assertEquals(30, visit(sb, region(-1, 100)).size());
                assertEquals(query(sb, region(10, 50)), visit(sb, region(10, 50)));
            }
            return null;
        });
    }

    /**
     * Counts, region queries and finds from grid node 0, parts of them shipped to node 1, a hundred
     * times over: each parent's shared lock is released once.
     */
    @Test(timeout = 30000)
    public void repeatedShippedReadsReleaseEachLockOnce() throws Exception {
        final String name = "rounds-" + stores.incrementAndGet();
        final SpaceBase<Integer> local = build(name, 0, BY_PARITY);
        build(name, 1, null);
        fiber(() -> {
            for (int i = 0; i < 30; i++)
                local.insert(i, box(i * 3, 0));
            for (int i = 0; i < 100; i++) {
                assertEquals(30, local.size());
                assertEquals(10, query(local, region(0, 27)).size());
                assertNotNull(local.find(i % 30, box(i % 30 * 3, 0)));
            }
            return null;
        });
    }

    private static GalaxyStore store(SpaceBase<Integer> sb) {
        return (GalaxyStore) ((DBaseImpl) sb).getTree().getScheduler().getStore();
    }

    private static MigrationListener<Integer> listener(final List<String> heard, final int node) {
        return new MigrationListener<Integer>() {
            public void immigrating(Integer item) {
                heard.add("in " + node + ": " + item);
            }

            public void emigrating(Integer item) {
                heard.add("out " + node + ": " + item);
            }
        };
    }

    /**
     * Subtrees spread over three grid nodes, so that one split sends parts to two others at once:
     * every part answers on the split's topic and the job ends.
     */
    @Test(timeout = 30000)
    public void partsShippedToTwoOtherNodesAllAnswer() throws Exception {
        final String name = "three-" + stores.incrementAndGet();
        final SpaceBase<Integer> local = build(name, 0, (op, ref) -> (short) (ref.getId() % 3));
        build(name, 1, null);
        build(name, 2, null);
        fiber(() -> {
            for (int i = 0; i < 60; i++)
                local.insert(i, box(i * 3, 0));
            assertEquals(60, local.size());
            assertEquals(20, query(local, region(0, 57)).size());
            return null;
        });
    }

    /**
     * Moves are handed to grid node 1: node 0 hears the element emigrate and node 1 immigrate,
     * and node 0 finds it at its new place.
     */
    @Test
    public void movedElementMigratesToTheNodeOfItsSubtree() throws Exception {
        final String name = "migration-" + stores.incrementAndGet();
        final SpaceBase<Integer> local = build(name, 0, (op, ref) -> (short) (op.isInsert() && op.isUpdate() ? 1 : -1));
        final SpaceBase<Integer> remote = build(name, 1, null);
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        store(local).addMigrationListener(listener(heard, 0));
        store(remote).addMigrationListener(listener(heard, 1));
        fiber(() -> {
            final List<SpatialToken> tokens = new ArrayList<SpatialToken>();
            for (int i = 0; i < 20; i++)
                tokens.add(local.insert(i, box(i * 5, 0)));
            assertTrue(heard.isEmpty());
            local.update(tokens.get(3), box(500, 0));
            assertEquals(Arrays.asList("out 0: 3", "in 1: 3"), heard);
            assertEquals(Collections.singleton(3), query(local, region(500, 501)));
            assertEquals(Collections.singleton(3), query(remote, region(500, 501)));
            assertEquals(20, local.size());
            return null;
        });
    }

    /**
     * Counts the versions the scheduler asks the store for.
     */
    private static class CountingBuilder extends GalaxySpaceBaseBuilder {
        final AtomicInteger versions = new AtomicInteger();

        @Override
        protected DbStore<?, ?> makeStore(String name) {
            final GalaxyStore store = new GalaxyStore(this, null) {
                @Override
                public int getVersion(GlxRef ref, GlxTxn txn) {
                    versions.incrementAndGet();
                    return super.getVersion(ref, txn);
                }
            };
            store.setName(name);
            return store;
        }
    }

    /**
     * Readers read the root first and lock it only if its version holds, when the store is built
     * optimistic (the default); a pessimistic store is never asked for versions.
     */
    @Test
    public void optimisticLockingIsHonoured() throws Exception {
        final Grid grid = Grid.getInstance((short) 0);
        final CountingBuilder optimistic = new CountingBuilder(), pessimistic = new CountingBuilder();
        pessimistic.setPessimisticLocking();
        final List<SpaceBase<Integer>> bases = new ArrayList<SpaceBase<Integer>>();
        for (CountingBuilder builder : Arrays.asList(optimistic, pessimistic))
            bases.add(grid.runAs(() -> configure(builder).setExecutor(new ForkJoinPool(2, grid.threadFactory(), null, true)).<Integer>build("versions-" + stores.incrementAndGet())));
        assertTrue(store(bases.get(0)).optimisticLockingPossible());
        assertEquals(fiber(() -> workload(bases.get(1))), fiber(() -> workload(bases.get(0))));
        assertTrue(optimistic.versions.get() > 0);
        assertEquals(0, pessimistic.versions.get());
    }
}
