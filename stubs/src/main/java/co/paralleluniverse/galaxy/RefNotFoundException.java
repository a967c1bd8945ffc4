// Stand-in for the data-grid library: a small in-process grid written from its callers in this repository.
package co.paralleluniverse.galaxy;

/**
 * The line does not exist, or was deleted.
 */
public class RefNotFoundException extends RuntimeException {
    public RefNotFoundException(long id) {
        super("No line " + id);
    }
}
