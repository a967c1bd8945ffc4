/*
 * Publishes a store's build parameters over JMX. The constructor reads them once from the builder
 * and the tree into final locals. It then registers an anonymous bean that returns those captured
 * values, so later changes to the builder are not seen. register replaces any bean already under
 * the same name, and unregisterMBean removes it by the name register returned.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.db.tree.DbBuilder;
import co.paralleluniverse.db.tree.Tree;
import co.paralleluniverse.spacebase.AbstractSpaceBaseBuilder;

import javax.management.ObjectName;

/**
 * JMX view of a store's build parameters, registered as {@code <domain>:type=Params,name=<store>}.
 */
public class DbParamsMonitor {
    private final ObjectName mbeanName;

    /**
     * The parameters, named as the builder's getters. Dimensions, compression and precision are
     * those of a spatial builder, and 0 or false for any other.
     */
    public interface DbParamsMXBean {
        int getDimensions();

        int getNodeWidth();

        int get_m();

        boolean isCompressed();

        boolean isSinglePrecision();
    }

    public DbParamsMonitor(String domain, String name, DbBuilder builder, Tree tree) {
        // A builder that is not a spatial builder yields null here, which makes the three spatial
        // values below 0, false and false.
        final AbstractSpaceBaseBuilder spatial = builder instanceof AbstractSpaceBaseBuilder ? (AbstractSpaceBaseBuilder) builder : null;
        final int dims = spatial != null ? spatial.getDimensions() : 0;
        final boolean compressed = spatial != null && spatial.isCompressed();
        final boolean singlePrecision = spatial != null && spatial.isSinglePrecision();
        // getNodeWidth reports the tree's M, and get_m reports its m.
        final int M = tree.M();
        final int m = tree.m();
        this.mbeanName = JMXPerformanceMonitor.register(new DbParamsMXBean() {
            @Override
            public int getDimensions() {
                return dims;
            }

            @Override
            public int getNodeWidth() {
                return M;
            }

            @Override
            public int get_m() {
                return m;
            }

            @Override
            public boolean isCompressed() {
                return compressed;
            }

            @Override
            public boolean isSinglePrecision() {
                return singlePrecision;
            }
        }, domain, "Params", name);
    }

    public void unregisterMBean() {
        JMXPerformanceMonitor.unregister(mbeanName);
    }
}
