package co.paralleluniverse.db.store.memory;

import co.paralleluniverse.db.tree.DbBuilder;

/**
 * The in-memory store of a parallel builder, whose jobs run as fork-join tasks.
 */
public abstract class FJLockerStore extends LockerStore {
    public FJLockerStore(DbBuilder builder) {
        super(builder);
    }
}
