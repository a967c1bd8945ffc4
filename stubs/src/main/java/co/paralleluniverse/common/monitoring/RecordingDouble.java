// Stand-in for the common monitoring library: a small working replacement written from its callers in this repository.
package co.paralleluniverse.common.monitoring;

/**
 * An object that gives the flight recorder a copy of itself to keep instead of itself.
 */
public interface RecordingDouble {
    Object getRecordingDouble();
}
