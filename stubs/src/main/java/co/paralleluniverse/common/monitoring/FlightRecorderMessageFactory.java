// Stand-in for the common monitoring library: a small working replacement written from its callers in this repository.
package co.paralleluniverse.common.monitoring;

public interface FlightRecorderMessageFactory {
    FlightRecorderMessage makeFlightRecorderMessage(String clazz, String method, String format, Object[] args);
}
