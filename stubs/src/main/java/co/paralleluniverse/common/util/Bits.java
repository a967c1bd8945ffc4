// Stand-in for the common utility library's bit helpers: a small working replacement written from its callers in this repository.
package co.paralleluniverse.common.util;

/**
 * Single bits of an int, index 0 to 31.
 */
public final class Bits {
    private Bits() {
    }

    public static boolean getBit(int bits, int index) {
        return (bits & (1 << index)) != 0;
    }

    public static int setBit(int bits, int index, boolean value) {
        return value ? bits | (1 << index) : bits & ~(1 << index);
    }
}
