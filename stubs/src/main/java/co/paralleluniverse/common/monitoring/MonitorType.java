// Stand-in for the common monitoring library: a small working replacement written from its callers in this repository.
package co.paralleluniverse.common.monitoring;

public enum MonitorType {
    JMX, METRICS, NONE
}
