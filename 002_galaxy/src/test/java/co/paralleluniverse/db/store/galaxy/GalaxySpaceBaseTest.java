package co.paralleluniverse.db.store.galaxy;

import java.util.HashSet;
import java.util.List;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.Callable;

import co.paralleluniverse.common.monitoring.MonitorType;
import co.paralleluniverse.fibers.Fiber;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.quasar.ResultSet;
import co.paralleluniverse.spacebase.quasar.SpaceBase;

import static co.paralleluniverse.spacebase.SpaceBaseBulkTest.box;
import static co.paralleluniverse.spacebase.SpaceBaseBulkTest.range;
import static co.paralleluniverse.spacebase.SpaceBaseBulkTest.set;
import static org.junit.Assert.*;
import org.junit.Test;

public class GalaxySpaceBaseTest {
    private static <V> V fiber(Callable<V> body) throws Exception {
        return new Fiber<V>(body).start().get();
    }

    @Test
    public void smoke() throws Exception {
        final SpaceBase<Integer> sb = new GalaxySpaceBaseBuilder().setDimensions(2).setNodeWidth(5).setMonitoringType(MonitorType.NONE).build("glx-smoke");
        fiber(() -> {
            final List<SpatialToken> tokens = new ArrayList<SpatialToken>();
            for (int i = 0; i < 30; i++)
                tokens.add(sb.insert(i, box(i)));
            assertEquals(30, sb.size());
            try (ResultSet<Integer> rs = sb.query(range(5, 9))) {
                assertEquals(set(5, 9), rs.getResultReadOnly());
            }
            sb.update(tokens.get(3), box(103));
            sb.delete(tokens.get(4));
            try (ResultSet<Integer> rs = sb.query(range(0, 200))) {
                final Set<Integer> expected = set(0, 29);
                expected.remove(4);
                assertEquals(expected, rs.getResultReadOnly());
            }
            return null;
        });
    }
}
