/*
 * Checks SpaceBaseWithSystemClockExpiration, a wrapper that removes elements from a base store
 * once their time to live runs out. The base is reached through a dynamic proxy that forwards
 * every call and records shutdown, so a test can tell that shutting the wrapper also shuts the
 * base. Timing tests insert with LIFE and poll with awaitGone. That check fails both when an
 * element outlives a two-second deadline and when it disappears before LIFE has passed since the
 * given start. JUnit creates fresh fields for each test, and tearDown shuts the wrapper
 * afterwards.
 */
package co.paralleluniverse.spacebase.expiration;

import co.paralleluniverse.common.monitoring.MonitorType;
import co.paralleluniverse.db.api.Transactional;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.SpaceBase;
import co.paralleluniverse.spacebase.SpaceBaseBuilder;
import co.paralleluniverse.spacebase.SpatialQuery;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialVisitor;

import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static org.junit.Assert.*;
import org.junit.After;
import org.junit.Test;

public class SpaceBaseWithExpirationTest {
    /**
     * Kept short so the tests are quick; awaitGone treats it as the least time an element must
     * survive.
     */
    private static final long LIFE = 30; // ms
    private final SpaceBase<String> base = new SpaceBaseBuilder().setDimensions(2)
            .setMonitoringType(MonitorType.NONE).build("expiring");
    private final AtomicBoolean baseDown = new AtomicBoolean();
    @SuppressWarnings("unchecked") // the wrapper's base notes its shutdown
    private final SpaceBaseWithSystemClockExpiration<String> sb = new SpaceBaseWithSystemClockExpiration<>(
            (SpaceBase<String>) Proxy.newProxyInstance(SpaceBase.class.getClassLoader(), new Class<?>[]{SpaceBase.class},
                    (p, m, args) -> {
                        // Every method, shutdown included, is passed on unchanged to base;
                        // shutdown is only noted before it is forwarded.
                        if (m.getName().equals("shutdown"))
                            baseDown.set(true);
                        return m.invoke(base, args);
                    }));

    @After
    public void tearDown() {
        sb.shutdown();
    }

    private static AABB box(double x) {
        return AABB.create(x, x + 1, 0, 1);
    }

    /** Polls until the element is gone; it must not go before start + LIFE. */
    private void awaitGone(SpatialToken token, long start) throws InterruptedException {
        // Polls every 2 ms up to a 2-second cap; start must be taken no later than the insert or
        // update that set the expiry for the early check to hold.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
        while (sb.contains(token)) {
            assertTrue("never expired", System.nanoTime() < deadline);
            Thread.sleep(2);
        }
        assertTrue("expired early", System.nanoTime() - start >= MILLISECONDS.toNanos(LIFE));
    }

    private Set<String> query(final AABB region) {
        // Concurrent set because visits may arrive on other threads; every container is searched,
        // so only queryElement decides what is found.
        final Set<String> found = ConcurrentHashMap.newKeySet();
        sb.query(new SpatialQuery<String>() {
            public Result queryContainer(AABB aabb) {
                return Result.SOME;
            }

            public boolean queryElement(AABB aabb, String elem) {
                return aabb.intersects(region);
            }
        }, new SpatialVisitor<String>() {
            public void visit(String elem, SpatialToken token) {
                found.add(elem);
            }

            public void done() {
            }
        });
        return found;
    }

    /**
     * Wraps a fixed string for the Transactional insert overloads, returning the same value for
     * reads and writes.
     */
    private static Transactional<String> tx(final String s) {
        return new Transactional<String>() {
            public String getForRead() {
                return s;
            }

            public String getForWrite() {
                return s;
            }
        };
    }

    @Test
    public void elementGoesWhenItsTimeRunsOut() throws Exception {
        final long start = System.nanoTime();
        // a expires after LIFE, while b, inserted with no duration, overlaps a's box, so the later
        // query shows that only a has gone.
        final SpatialToken t = sb.insert("a", box(0), LIFE, MILLISECONDS);
        sb.insert("b", box(0.5));
        awaitGone(t, start);
        assertEquals(1, sb.size());
        assertEquals(Set.of("b"), query(box(0)));
    }

    @Test
    public void zeroOrNoUnitNeverExpiresInBothInsertForms() throws Exception {
        // A zero duration and a null unit each mean no expiry, checked for both the plain and the
        // Transactional insert.
        final SpatialToken a = sb.insert("a", box(0), 0, MILLISECONDS);
        final SpatialToken b = sb.insert("b", box(1), LIFE, null);
        final SpatialToken c = sb.insert(tx("c"), box(2), 0, MILLISECONDS);
        final long start = System.nanoTime();
        // d expires after anything queued before it, so once it is gone the others would be too
        final SpatialToken d = sb.insert(tx("d"), box(3), LIFE, MILLISECONDS);
        awaitGone(d, start);
        assertTrue(sb.contains(a) && sb.contains(b) && sb.contains(c));
        assertEquals(Set.of("a", "b", "c"), query(AABB.create(0, 10, 0, 1)));
    }

    @Test
    public void updateMovesAndReplacesExpiry() throws Exception {
        final SpatialToken t = sb.insert("a", box(0), 1, MINUTES);
        final SpatialToken u = sb.insert("b", box(0), 1, MINUTES);
        // Updating u with a zero duration drops its pending expiry, while updating t with LIFE
        // replaces its one-minute expiry, so t goes soon and u stays.
        sb.update(u, box(20), 0, MILLISECONDS);
        final long start = System.nanoTime();
        sb.update(t, box(10), LIFE, MILLISECONDS);
        assertTrue(sb.getBounds(t).contains(box(10)));
        assertTrue(sb.getBounds(u).contains(box(20)));
        awaitGone(t, start);
        assertTrue(sb.contains(u));
        // An empty queue after t has expired shows that u's one-minute entry was removed rather
        // than left behind.
        assertTrue(sb.getExpirationQueue().isEmpty());
    }

    @Test
    public void updateTimeToLiveLengthensOrShortens() throws Exception {
        final SpatialToken t = sb.insert("a", box(0), 1, MINUTES);
        // Lengthening leaves a single entry whose delay is now near 10 minutes, so the old entry
        // was replaced rather than kept beside a new one.
        sb.updateTimeToLive(t, 10, MINUTES);
        assertEquals(1, sb.getExpirationQueue().size());
        assertTrue(sb.getExpirationQueue().peek().getDelay(MINUTES) >= 9);
        final long start = System.nanoTime();
        // Shortening takes effect too: the element goes after about LIFE instead of at the
        // 10-minute mark.
        sb.updateTimeToLive(t, LIFE, MILLISECONDS);
        awaitGone(t, start);
    }

    @Test
    public void queryAndDeleteActOnTheBase() {
        final SpatialToken a = sb.insert("a", box(0));
        // b goes straight into the base without passing through the wrapper, and finding it
        // through sb's query shows that queries read the base.
        base.insert("b", box(5));
        assertEquals(Set.of("a"), query(box(0)));
        assertEquals(Set.of("b"), query(box(5)));
        sb.delete(a);
        // Deleting through the wrapper removes a from the base, leaving only b.
        assertFalse(base.contains(a));
        assertEquals(1, base.size());
    }

    @Test
    public void shutdownStopsExpiryAndBase() {
        // Finds the expirer thread by name among all live threads; get fails the test if there is
        // none.
        final Thread expirer = Thread.getAllStackTraces().keySet().stream()
                .filter(th -> th.getName().equals("expiration-expiring")).findFirst().get();
        assertTrue(expirer.isAlive() && expirer.isDaemon());
        sb.shutdown();
        // By the time shutdown returns, the expirer thread has ended and the base's shutdown has
        // been called through the proxy.
        assertFalse(expirer.isAlive());
        assertTrue(baseDown.get());
    }
}
