package co.paralleluniverse.spacebase;

/**
 * Makes empty nodes of the store's dimensions, width and precision.
 */
class RNodeFactory {
    private final int dims;
    private final int M;
    private final boolean compressed;
    private final boolean isDouble;

    RNodeFactory(int dims, int M, boolean compressed, boolean isDouble) {
        this.dims = dims;
        this.M = M;
        this.compressed = compressed;
        this.isDouble = isDouble;
    }

    <R, T> RNode<R, T> createRNode() {
        return compressed ? new CompressedArrayRNode<R, T>(dims, M, isDouble) : new ArrayRNode<R, T>(dims, M, isDouble);
    }

    /**
     * Nodes are not pooled; a removed node is left to the garbage collector.
     */
    void recycleNode(RNode node) {
    }
}
