package co.paralleluniverse.spacebase;

/**
 * The in-memory node of a compressed store: its children's boxes are kept as byte levels within
 * the node's own box, which therefore changes only through the compressed array, so that the
 * levels are re-expressed against it.
 */
class CompressedArrayRNode<R, T> extends ArrayRNode<R, T> {
    CompressedArrayRNode(int dims, int M, boolean isDouble) {
        super(dims == 2 ? (isDouble ? new DoubleByteCompressedAABBArray2(M) : new FloatByteCompressedAABBArray2(M))
                : (isDouble ? new DoubleByteCompressedAABBArray3(M) : new FloatByteCompressedAABBArray3(M)));
    }

    /**
     * Shrinks the node's box to its children's.
     */
    @Override
    protected boolean adjustNode1() {
        final boolean changed = ((CompressedAABBArray) getChildrenBounds1()).tightFit();
        if (changed)
            setDirty();
        return changed;
    }
}
