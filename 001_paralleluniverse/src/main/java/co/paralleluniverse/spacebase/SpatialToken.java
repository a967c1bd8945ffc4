package co.paralleluniverse.spacebase;

/**
 * Names one stored element: it wraps the element's data ref. An insert hands out the token before
 * it completes; join() waits for it.
 */
public class SpatialToken {
    private final Object ref;

    SpatialToken(Object ref) {
        this.ref = ref;
    }

    Object getRef() {
        return ref;
    }

    public void join() throws InterruptedException {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SpatialToken && ((SpatialToken) obj).ref.equals(ref);
    }

    @Override
    public int hashCode() {
        return ref.hashCode();
    }

    @Override
    public String toString() {
        return "SpatialToken{" + ref + '}';
    }
}
