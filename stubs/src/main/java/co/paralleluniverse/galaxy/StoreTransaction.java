// Stand-in for the data-grid library: a small in-process grid written from its callers in this repository.
package co.paralleluniverse.galaxy;

import java.util.HashMap;
import java.util.Map;

/**
 * A grid transaction. Only root creation is transactional: rollback removes the roots the
 * transaction created; writes take effect at once.
 */
public final class StoreTransaction {
    final Map<Long, String> createdRoots = new HashMap<>();

    StoreTransaction() {
    }
}
