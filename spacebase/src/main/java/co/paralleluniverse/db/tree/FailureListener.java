/*
 * A single-method callback that is handed a Throwable through failed.
 */
package co.paralleluniverse.db.tree;

public interface FailureListener {
    void failed(Throwable t);
}
