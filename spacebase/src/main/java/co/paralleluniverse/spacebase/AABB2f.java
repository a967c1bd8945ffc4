package co.paralleluniverse.spacebase;

/**
 * A 2-D box of floats. Reads widen to double. Writes narrow outward (min down, max up), so the
 * stored box always contains the one given.
 */
class AABB2f extends MutableAABB {
    private final float[] bounds = new float[4];

    /**
     * An empty, invalid box. This calls the overridable clear(), which in a subclass runs before
     * the subclass's own fields are set.
     */
    public AABB2f() {
        clear();
    }

    @Override
    public int dims() {
        return 2;
    }

    @Override
    public boolean isDouble() {
        return false;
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
        bounds[dim << 1] = FloatAABBArrays.down(value);
    }

    @Override
    public void max(int dim, double value) {
        bounds[(dim << 1) + 1] = FloatAABBArrays.up(value);
    }
}
