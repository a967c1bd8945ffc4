package co.paralleluniverse.spacebase;

/**
 * A 2-D box of doubles.
 */
class AABB2 extends MutableAABB {
    private double minX, maxX, minY, maxY;

    /**
     * An empty, invalid box. This calls the overridable clear(), which in a subclass runs before
     * the subclass's own fields are set.
     */
    public AABB2() {
        clear();
    }

    public AABB2(AABB aabb) {
        copy(aabb);
    }

    public AABB2(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    @Override
    public int dims() {
        return 2;
    }

    @Override
    public boolean isDouble() {
        return true;
    }

    @Override
    public double min(int dim) {
        return dim == 0 ? minX : minY;
    }

    @Override
    public double max(int dim) {
        return dim == 0 ? maxX : maxY;
    }

    @Override
    public void min(int dim, double value) {
        if (dim == 0)
            minX = value;
        else
            minY = value;
    }

    @Override
    public void max(int dim, double value) {
        if (dim == 0)
            maxX = value;
        else
            maxY = value;
    }
}
