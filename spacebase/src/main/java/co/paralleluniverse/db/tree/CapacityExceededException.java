/*
 * Unchecked exception that carries only a message and no cause.
 */
package co.paralleluniverse.db.tree;

public class CapacityExceededException extends RuntimeException {
    public CapacityExceededException(String message) {
        super(message);
    }
}
