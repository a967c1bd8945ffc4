/*
 * Callback pair for items immigrating or emigrating.
 */
package co.paralleluniverse.db.store.galaxy;

public interface MigrationListener<T> {
    void immigrating(T item);

    void emigrating(T item);
}
