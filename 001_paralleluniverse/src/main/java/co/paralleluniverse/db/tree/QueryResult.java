package co.paralleluniverse.db.tree;

/**
 * What a visit learns from testing a container; each kind of tree supplies its own results.
 */
public interface QueryResult {
}
