// Stand-in for the data-grid library: a small in-process grid written from its callers in this repository.
package co.paralleluniverse.galaxy;

import java.nio.ByteBuffer;

/**
 * Told what happens to one line on one node. Callbacks run in the thread that caused the event.
 */
public interface CacheListener {
    /**
     * Another node wrote the line, so the local copy is gone.
     */
    void invalidated(Cache cache, long id);

    /**
     * The line's data arrived on this node; data starts at the first byte of the line.
     */
    void received(Cache cache, long id, long version, ByteBuffer data);

    void evicted(Cache cache, long id);

    /**
     * Another node deleted the line.
     */
    void killed(Cache cache, long id);

    /**
     * A message sent to the line with Store.send, delivered on the owner node.
     */
    void messageReceived(byte[] message);
}
