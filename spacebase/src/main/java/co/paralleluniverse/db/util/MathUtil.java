package co.paralleluniverse.db.util;

public final class MathUtil {
    private MathUtil() {
    }

    /**
     * The integer square root, rounded down. An int is exact in a double, and so is the floor of
     * its square root, so the library call gives the right answer for every non-negative int.
     */
    public static int fastSqrt(int x) {
        return (int) Math.sqrt(x);
    }
}
