package co.paralleluniverse.db.tree.monitoring;

public interface PerfMXBean {
}
