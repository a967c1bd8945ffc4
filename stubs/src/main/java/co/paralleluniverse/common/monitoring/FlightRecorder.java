// Stand-in for the common monitoring library: a small working replacement written from its callers in this repository.
package co.paralleluniverse.common.monitoring;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the latest messages in a ring of fixed size; older ones are overwritten.
 */
public class FlightRecorder {
    private final FlightRecorderMessage[] ring;
    private long count;

    public FlightRecorder(int capacity) {
        this.ring = new FlightRecorderMessage[capacity];
    }

    /**
     * Every level is recorded.
     */
    public synchronized void record(int level, FlightRecorderMessage message) {
        ring[(int) (count % ring.length)] = message;
        count++;
    }

    /**
     * The messages kept, oldest first.
     */
    public synchronized List<FlightRecorderMessage> getMessages() {
        final List<FlightRecorderMessage> list = new ArrayList<>();
        for (long i = Math.max(0, count - ring.length); i < count; i++)
            list.add(ring[(int) (i % ring.length)]);
        return list;
    }
}
