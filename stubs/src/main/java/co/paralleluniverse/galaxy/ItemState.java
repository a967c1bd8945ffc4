// Stand-in for the data-grid library: a small in-process grid written from its callers in this repository.
package co.paralleluniverse.galaxy;

/**
 * A node's hold on a line: OWNED (this node is the owner and may write), SHARED (a read copy) or
 * INVALID (no valid copy).
 */
public enum ItemState {
    OWNED, SHARED, INVALID
}
