package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.QueryResult;

/**
 * A user's query: it decides which containers (subtrees, by their bounds) may hold matches, and
 * which elements match.
 */
public interface SpatialQuery<T> {
    /**
     * NONE: nothing in the container matches; SOME: its parts must be tested; ALL: everything in
     * it matches.
     */
    enum Result implements QueryResult {
        NONE, SOME, ALL;

        @Override
        public boolean matchesNone() {
            return this == NONE;
        }
    }

    Result queryContainer(AABB aabb);

    boolean queryElement(AABB aabb, T elem);
}
