// Stand-in for the data-grid library: a small in-process grid written from its callers in this repository.
package co.paralleluniverse.galaxy;

public interface MessageListener {
    void messageReceived(short fromNode, byte[] message);
}
