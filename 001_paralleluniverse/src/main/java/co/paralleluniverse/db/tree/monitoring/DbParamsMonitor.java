package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.db.tree.DbBuilder;
import co.paralleluniverse.db.tree.Tree;

/**
 * JMX view of a store's build parameters.
 */
public class DbParamsMonitor {
    public DbParamsMonitor(String domain, String name, DbBuilder builder, Tree tree) {
    }

    public void unregisterMBean() {
    }
}
