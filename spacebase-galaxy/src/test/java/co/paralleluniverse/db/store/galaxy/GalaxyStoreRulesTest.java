/*
 * Checks that the grid store's line format survives a round trip. A helper builds a
 * two-dimensional store on the default grid node and has a fiber insert twelve elements before
 * returning it. The root, a leaf's first element and changed parent pointers are then read twice:
 * once through the store, and once through a reference store over grid node 5 that rebuilds each
 * ref from its line id alone. The header test needs no grid; it composes a header byte with
 * setters and reads every field back.
 */
package co.paralleluniverse.db.store.galaxy;

import co.paralleluniverse.common.monitoring.MonitorType;
import co.paralleluniverse.db.quasar.DBaseImpl;
import co.paralleluniverse.fibers.Fiber;
import co.paralleluniverse.galaxy.Grid;
import co.paralleluniverse.galaxy.Store;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.quasar.SpaceBase;

import static org.junit.Assert.*;
import org.junit.Test;

/**
 * The grid store's line format: the header byte, nodes and elements as lines, parent pointers.
 */
public class GalaxyStoreRulesTest {
    @Test
    public void headerByteRoundTrip() {
        // Small, mid and large node widths, both dimensions, both precisions and both compression
        // flags give 24 combinations.
        for (int M : new int[]{2, 5, 32})
            for (int dim : new int[]{2, 3})
                for (boolean single : new boolean[]{false, true})
                    for (boolean compressed : new boolean[]{false, true}) {
                        // Each setter takes a byte and returns a new one, so later fields are set
                        // on top of earlier ones and the checks below show none overwrites
                        // another.
                        final byte header = GalaxyStore.HEADER_setCompressed(GalaxyStore.HEADER_setSinglePrecision(
                                GalaxyStore.HEADER_setDim(GalaxyStore.HEADER_setM((byte) 0, M), dim), single), compressed);
                        assertFalse(GalaxyStore.HEADER_isData(header));
                        assertEquals(M, GalaxyStore.HEADER_getM(header));
                        assertEquals(dim, GalaxyStore.HEADER_getDim(header));
                        assertEquals(single, GalaxyStore.HEADER_isSinglePrecision(header));
                        assertEquals(compressed, GalaxyStore.HEADER_isCompressed(header));
                        // Only the data flag, dimension and precision are checked on the data
                        // byte; node width and compression are not read back from it.
                        final byte data = GalaxyStore.HEADER_setData(header);
                        assertTrue(GalaxyStore.HEADER_isData(data));
                        assertEquals(dim, GalaxyStore.HEADER_getDim(data));
                        assertEquals(single, GalaxyStore.HEADER_isSinglePrecision(data));
                    }
    }

    private static GalaxyStore store(String name) throws Exception {
        // Twelve elements with node width 5 cannot fit in one leaf, so the root is an inner node
        // with at least two children, which the parent test uses.
        final SpaceBase<Integer> sb = new GalaxySpaceBaseBuilder().setDimensions(2).setNodeWidth(5).setMonitoringType(MonitorType.NONE).build(name);
        new Fiber<Object>(() -> {
            for (int i = 0; i < 12; i++)
                sb.insert(i, AABB.create(i, i + 1, 0, 1));
            return null;
        }).start().join();
        return (GalaxyStore) ((DBaseImpl) sb).getTree().getScheduler().getStore();
    }

    /**
     * The ref of the same line as another grid node sees it.
     */
    private static GlxRef elsewhere(GlxRef ref) {
        // The second argument is passed as false; the ref is made from the id only.
        return new GalaxyStore.GlxDistributedReferenceStore(Grid.getInstance((short) 5).store(), false).getOrCreateRef(ref.getId());
    }

    private static Store glx(GlxRef ref) {
        // The argument is ignored, so every copy is read from grid node 5's store.
        return Grid.getInstance((short) 5).store();
    }

    @Test
    public void nodesAndElementsReadBackFromTheirLinesEqual() throws Exception {
        final GalaxyStore store = store("lines");
        final GlxArrayRNode<GlxRef, Object> root = (GlxArrayRNode<GlxRef, Object>) store.getRoot().get(store.glx);
        final GlxArrayRNode<GlxRef, Object> copy = (GlxArrayRNode<GlxRef, Object>) elsewhere(store.getRoot()).get(glx(store.getRoot()));
        assertEquals(root.getLevel(), copy.getLevel());
        assertEquals(root.getAABB(), copy.getAABB());
        assertEquals(root.getNumChildren1(), copy.getNumChildren1());
        for (int i = 0; i < root.getNumChildren1(); i++) {
            // Children are compared by id because the two sides hold refs from different reference
            // stores.
            assertEquals(root.getChild1(i).getId(), copy.getChild1(i).getId());
            assertEquals(root.getChildBounds1(i), copy.getChildBounds1(i));
        }
        GlxArrayRNode<GlxRef, Object> leaf = root;
        // Following first children down to level 0 reaches a leaf.
        while (leaf.getLevel() > 0)
            leaf = (GlxArrayRNode<GlxRef, Object>) leaf.getChild1(0).get(store.glx);
        final GlxRData<GlxRef, Integer> data = (GlxRData<GlxRef, Integer>) leaf.getChild1(0).get(store.glx);
        final GlxRData<GlxRef, Integer> dataCopy = (GlxRData<GlxRef, Integer>) elsewhere(data.getRef()).get(glx(data.getRef()));
        assertEquals(data.getAABB(), dataCopy.getAABB());
        // An element line carries its leaf's id and its element ref, and both must survive
        // decoding.
        assertEquals(data.getNode().getId(), dataCopy.getNode().getId());
        assertEquals(data.elemRef().getId(), dataCopy.elemRef().getId());
    }

    /**
     * setParent and casParent write the new parent into the line (SetNode, CASNode), where other
     * grid nodes read it; a CAS from the wrong parent changes nothing.
     */
    @Test
    public void parentPointersChangeInTheLine() throws Exception {
        final GalaxyStore store = store("parents");
        final GlxArrayRNode<GlxRef, Object> root = (GlxArrayRNode<GlxRef, Object>) store.getRoot().get(store.glx);
        final GlxRef child = root.getChild1(0), other = root.getChild1(1);
        GlxArrayRNode<GlxRef, Object> leaf = root;
        while (leaf.getLevel() > 0)
            leaf = (GlxArrayRNode<GlxRef, Object>) leaf.getChild1(0).get(store.glx);
        final GlxRef data = leaf.getChild1(0);

        store.setParent(child, other);
        assertEquals(other.getId(), ((GlxArrayRNode<GlxRef, Object>) elsewhere(child).get(glx(child))).getParent().getId());
        // The element's parent is the leaf, not the root, so this CAS fails; the next CAS from the
        // leaf still succeeds.
        assertFalse(store.casParent(data, other, root.getRef()));
        assertTrue(store.casParent(data, leaf.getRef(), other));
        // For an element line, getNode is the parent pointer written by casParent.
        assertEquals(other.getId(), ((GlxRData<GlxRef, Object>) elsewhere(data).get(glx(data))).getNode().getId());
    }
}
