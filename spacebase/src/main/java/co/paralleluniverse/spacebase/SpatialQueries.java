package co.paralleluniverse.spacebase;

class SpatialQueries {
    static final SpatialQuery<Object> ALL_QUERY = All.QUERY;

    /**
     * Matches nothing; its bounds are empty.
     */
    static final BoundedSpatialQuery<Object> NONE_QUERY = None.QUERY;

    // Enum constants, as both travel with the parts of a query shipped to other grid nodes and
    // must read back as the same instances (SpatialVisit compares them by identity).
    private enum All implements SpatialQuery<Object> {
        QUERY;

        @Override
        public Result queryContainer(AABB aabb) {
            return Result.ALL;
        }

        @Override
        public boolean queryElement(AABB aabb, Object elem) {
            return true;
        }

        @Override
        public String toString() {
            return "ALL_QUERY";
        }
    }

    private enum None implements BoundedSpatialQuery<Object> {
        QUERY;
        private final AABB bounds = AABB.create(3);

        @Override
        public AABB getBounds() {
            return bounds;
        }

        @Override
        public Result queryContainer(AABB aabb) {
            return Result.NONE;
        }

        @Override
        public boolean queryElement(AABB aabb, Object elem) {
            return false;
        }

        @Override
        public String toString() {
            return "NONE_QUERY";
        }
    }

    private SpatialQueries() {
    }
}
