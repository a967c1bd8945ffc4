package co.paralleluniverse.db.quasar;

/**
 * A store reached from fibers.
 */
public interface DBase<T> {
}
