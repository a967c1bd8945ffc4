/*
 * Runs every box test four times under JUnit's Parameterized runner, once for each mix of 2 or 3
 * dimensions and double or float storage. Fixture boxes come from six numbers, a min and max per
 * axis, and the z pair is ignored in 2-D, so expected results differ by dimension only where z
 * matters. The tests cover single boxes as well as plain and byte-compressed arrays of boxes. An
 * array is also a box in its own right, which is reached by casting to AABB. Compressed arrays
 * must keep every entry containing its source box while their bounds change.
 */
package co.paralleluniverse.spacebase;

import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import static org.junit.Assert.*;

/**
 * Box rules, run for each kind: 2-D and 3-D, double and float.
 */
@RunWith(Parameterized.class)
public class AABBTest {
    @Parameters(name = "{0}")
    public static Object[][] kinds() {
        // Each row is (display name, dimensions, isDouble); the name only fills {0} in the test
        // title.
        return new Object[][]{{"2-D double", 2, true}, {"3-D double", 3, true}, {"2-D float", 2, false}, {"3-D float", 3, false}};
    }

    private final int dims;
    private final boolean isDouble;
    /**
     * a and b overlap, inner lies inside a, and far touches neither.
     */
    private final AABB a, b, inner, far;

    public AABBTest(String kind, int dims, boolean isDouble) {
        this.dims = dims;
        this.isDouble = isDouble;
        a = box(0, 4, 0, 2, 0, 1);
        b = box(2, 6, 1, 3, 0, 1);
        inner = box(1, 2, 0.5, 1.5, 0.25, 0.75);
        far = box(7, 8, 5, 6, 3, 4);
    }

    private AABBArray array(int n) {
        if (dims == 2)
            return isDouble ? new DoubleAABBArray2(n) : new FloatAABBArray2(n);
        return isDouble ? new DoubleAABBArray3(n) : new FloatAABBArray3(n);
    }

    private CompressedAABBArray compressed(int n) {
        if (dims == 2)
            return isDouble ? new DoubleByteCompressedAABBArray2(n) : new FloatByteCompressedAABBArray2(n);
        return isDouble ? new DoubleByteCompressedAABBArray3(n) : new FloatByteCompressedAABBArray3(n);
    }

    /**
     * A box of this kind from (min, max) pairs per dimension; the z pair is ignored in 2-D.
     */
    private MutableAABB box(double... v) {
        return set(isDouble ? MutableAABB.createD(dims) : MutableAABB.createF(dims), v);
    }

    /**
     * Built with AABB.create and not by this run's precision, so the source box does not depend on
     * the storage under test.
     */
    private MutableAABB doubleBox(double... v) {
        return set(AABB.create(dims), v);
    }

    /**
     * Axis d takes v[2d] as min and v[2d+1] as max, so only the first 2 × dims values are read.
     */
    private MutableAABB set(MutableAABB b, double... v) {
        for (int d = 0; d < dims; d++) {
            b.min(d, v[2 * d]);
            b.max(d, v[2 * d + 1]);
        }
        return b;
    }

    @Test
    public void intersectsAndContains() {
        assertTrue(a.intersects(b));
        // This box shares only a's far corner, so touching boundaries count as intersecting.
        assertTrue(a.intersects(box(4, 5, 2, 3, 1, 2))); // touching corners
        assertFalse(a.intersects(far));
        assertTrue(a.contains(inner));
        assertFalse(inner.contains(a));
        assertFalse(a.contains(b));

        final AABBArray arr = array(3);
        arr.copy(0, a);
        arr.copy(1, b);
        arr.copy(2, inner);
        assertTrue(arr.intersects(0, b));
        assertFalse(arr.intersects(0, far));
        assertTrue(arr.intersects(0, arr, 1));
        assertTrue(arr.contains(0, inner));
        assertFalse(arr.contains(0, b));
        assertTrue(arr.contains(0, arr, 2));
        assertFalse(arr.contains(2, arr, 0));
        // contained(i, box) asks whether entry i lies inside box, the reverse of contains(i, box).
        assertTrue(arr.contained(2, a));
        assertFalse(arr.contained(1, a));
        assertTrue(a.contains(arr, 2));
        assertFalse(a.contains(arr, 1));
    }

    @Test
    public void enlarge() {
        final MutableAABB union = AABB.create(dims);
        // A new box starts invalid, so the first enlarge takes on a's extent instead of merging
        // with a default.
        assertFalse(union.isValid());
        union.enlarge(a);
        union.enlarge(b);
        assertEquals(box(0, 6, 0, 3, 0, 1), union);

        final AABBArray arr = array(2);
        assertFalse(arr.isValid(0));
        arr.enlarge(0, a);
        assertTrue(arr.equals(0, a));
        arr.enlarge(0, b);
        assertTrue(arr.equals(0, union));
        arr.copy(1, far);
        // Merging entry 0 (a ∪ b) into far gives x 0..8, y 0..6 and z 0..4.
        arr.enlarge(1, arr, 0);
        assertTrue(arr.equals(1, box(0, 8, 0, 6, 0, 4)));
        arr.clear(1);
        assertFalse(arr.isValid(1));
    }

    @Test
    public void volumeOverlapDistance() {
        final AABBArray arr = array(1);
        arr.copy(0, a);
        // a is 4 × 2, and 1 deep in z, so the volume is 8 for both dimension counts.
        assertEquals(8, arr.volume(0), 0);
        // a ∩ b is x 2..4, y 1..2, z 0..1, so 2 × 1 × 1 = 2.
        assertEquals(2, arr.overlap(0, b), 0);
        assertEquals(0, arr.overlap(0, far), 0);
        // Enlarging a by b gives x 0..6, y 0..3, z 0..1, so 6 × 3 × 1 = 18.
        assertEquals(18, arr.volumeAfterEnlarge(0, b), 0);
        assertEquals(0, arr.distanceSquared(0, b), 0);
        // The gaps from a to far are 3 in x (4..7) and 3 in y (2..5), so 9 + 9 = 18; in 3-D the z
        // gap of 2 (1..3) adds 4, giving 22.
        assertEquals(dims == 2 ? 18 : 22, arr.distanceSquared(0, far), 0);
    }

    @Test
    public void narrowingRoundsOutward() {
        // Values like 0.1 have no exact float form, so containment holds only if narrowing rounds
        // min down and max up.
        final AABB odd = doubleBox(0.1, 0.3, -0.7, 1.9, 1e-3, 2.2);
        final AABBArray arr = array(1);
        arr.copy(0, odd);
        assertTrue(arr.contains(0, odd));
        final MutableAABB copy = isDouble ? MutableAABB.createD(dims) : MutableAABB.createF(dims);
        copy.copy(odd);
        assertTrue(copy.contains(odd));
    }

    @Test
    public void compressedEntriesMayGrowButNeverShrink() {
        // The fixed seed gives the same boxes on every run.
        final Random rnd = new Random(1);
        final CompressedAABBArray arr = compressed(8);
        final AABB[] boxes = new AABB[8];
        for (int i = 0; i < boxes.length; i++) {
            final MutableAABB box = AABB.create(dims);
            for (int d = 0; d < dims; d++) {
                // Each min falls in [-100, 90) and the max is at most 10 beyond it, so every box
                // stays below 100.
                final double x = -100 + 190 * rnd.nextDouble();
                box.min(d, x);
                box.max(d, x + 10 * rnd.nextDouble());
            }
            boxes[i] = box;
            arr.copy(i, box); // grows the bounds when needed, re-expressing earlier entries
        }
        assertTrue(arr.equals(7, boxes[7]));
        assertContainsAll(arr, boxes);

        // Widening the array's bounds changes how the entries are stored; each may grow but must
        // still contain its source.
        arr.setBounds(doubleBox(-1000, 1000, -1000, 1000, -1000, 1000));
        assertContainsAll(arr, boxes);
    }

    @Test
    public void tightFitShrinksToChildren() {
        final CompressedAABBArray arr = compressed(4);
        arr.setBounds(doubleBox(-1000, 1000, -1000, 1000, -1000, 1000));
        arr.copy(0, a);
        arr.copy(1, inner);
        // With bounds of ±1000 around two small children, the fit changes something and returns
        // true; a second call finds nothing to shrink and returns false.
        assertTrue(arr.tightFit());
        assertContainsAll(arr, new AABB[]{a, inner});

        final MutableAABB children = AABB.create(dims);
        children.enlarge(arr.get(0));
        children.enlarge(arr.get(1));
        // After the fit, the array's own box equals the union of its entries as they read back.
        assertEquals(children, arr);
        // The fitted bounds lie within a margin of 10 around a, far inside the earlier ±1000.
        assertTrue(box(-10, 14, -10, 12, -10, 11).contains((AABB) arr));
        assertFalse(arr.tightFit());
    }

    @Test
    public void cloneKeepsEntriesAndOwnBox() {
        final AABBArray plain = array(1);
        ((MutableAABB) plain).copy(b);
        for (AABBArray arr : new AABBArray[]{plain, compressed(1)}) {
            arr.copy(0, a);
            final AABBArray clone = arr.clone();
            assertEquals(arr, clone);
            assertTrue(clone.equals(0, arr, 0));
        }
    }

    /**
     * Both each entry and the array's own bounds must contain the matching source box.
     */
    private static void assertContainsAll(CompressedAABBArray arr, AABB[] boxes) {
        for (int i = 0; i < boxes.length; i++) {
            assertTrue("entry " + i, arr.contains(i, boxes[i]));
            assertTrue(((AABB) arr).contains(boxes[i]));
        }
    }
}
