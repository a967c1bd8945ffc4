// Stand-in for the data-grid library: a small in-process grid written from its callers in this repository.
package co.paralleluniverse.galaxy;

/**
 * Point-to-point messages between grid nodes. A node gets its messages one at a time, in the
 * order they were sent, on a thread of its own.
 */
public interface Messenger {
    void addMessageListener(String topic, MessageListener listener);

    void addMessageListener(long topic, MessageListener listener);

    void removeMessageListener(long topic, MessageListener listener);

    /**
     * A topic id not used before in this process.
     */
    long createTopic();

    void send(short node, String topic, byte[] data);

    void send(short node, long topic, byte[] data);
}
