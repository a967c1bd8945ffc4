package co.paralleluniverse.db.tree;

/**
 * Wraps an exception thrown by a user callback, to tell it apart from a failure of the tree.
 */
public class UserException extends RuntimeException {
    public UserException(Throwable cause) {
        super(cause);
    }
}
