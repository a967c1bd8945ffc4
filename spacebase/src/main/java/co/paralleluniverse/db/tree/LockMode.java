package co.paralleluniverse.db.tree;

/**
 * S = shared, X = exclusive, P = provisional (taken while descending under deferred locking and
 * later fixed to S or X by finalizeLock), O = optimistic (read by version, without a lock).
 */
public enum LockMode {
    S, X, P, O
}
