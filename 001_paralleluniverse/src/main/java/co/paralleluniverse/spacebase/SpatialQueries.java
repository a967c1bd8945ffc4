package co.paralleluniverse.spacebase;

class SpatialQueries {
    static final SpatialQuery<Object> ALL_QUERY = new SpatialQuery<Object>() {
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
    };

    /**
     * Matches nothing; its bounds are empty.
     */
    static final BoundedSpatialQuery<Object> NONE_QUERY = new BoundedSpatialQuery<Object>() {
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
    };

    private SpatialQueries() {
    }
}
