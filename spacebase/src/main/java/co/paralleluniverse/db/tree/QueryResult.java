package co.paralleluniverse.db.tree;

/**
 * What a visit learns from testing a container; each kind of tree supplies its own results.
 */
public interface QueryResult {
    /**
     * Whether nothing in the container can match, so the visit skips it.
     */
    boolean matchesNone();
}
