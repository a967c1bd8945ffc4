package co.paralleluniverse.spacebase;

/**
 * A 3-D box of doubles, stored as min0, max0, min1, max1, min2, max2.
 */
class AABB3 extends MutableAABB {
    private final double[] bounds = new double[6];

    /**
     * An empty, invalid box. This calls the overridable clear(), which in a subclass runs before
     * the subclass's own fields are set.
     */
    public AABB3() {
        clear();
    }

    public AABB3(AABB aabb) {
        copy(aabb);
    }

    public AABB3(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        bounds[0] = minX;
        bounds[1] = maxX;
        bounds[2] = minY;
        bounds[3] = maxY;
        bounds[4] = minZ;
        bounds[5] = maxZ;
    }

    @Override
    public int dims() {
        return 3;
    }

    @Override
    public boolean isDouble() {
        return true;
    }

    @Override
    public double min(int dim) {
        return bounds[dim << 1];
    }

    @Override
    public double max(int dim) {
        return bounds[(dim << 1) + 1];
    }

    @Override
    public void min(int dim, double value) {
        bounds[dim << 1] = value;
    }

    @Override
    public void max(int dim, double value) {
        bounds[(dim << 1) + 1] = value;
    }
}
