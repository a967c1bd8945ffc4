package co.paralleluniverse.db.tree;

/**
 * Declared by reads of a parent without its lock, so that callers acknowledge the risk.
 */
public class IKnowWhatImDoing extends Exception {
}
