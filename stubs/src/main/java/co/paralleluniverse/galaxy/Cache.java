// Stand-in for the data-grid library: a small in-process grid written from its callers in this repository.
package co.paralleluniverse.galaxy;

/**
 * One grid node's view of the lines. Each line has at most one listener on each node.
 */
public interface Cache {
    CacheListener getListener(long id);

    /**
     * Replaces the line's listener on this node; null removes it.
     */
    void setListener(long id, CacheListener listener);
}
