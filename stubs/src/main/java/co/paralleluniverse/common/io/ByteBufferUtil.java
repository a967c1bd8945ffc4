// Stand-in for the common I/O library: a small working replacement written from its callers in this repository.
package co.paralleluniverse.common.io;

import java.nio.ByteBuffer;

/**
 * Relative bulk put and get of a byte[], float[] or double[], passed as Object.
 */
public final class ByteBufferUtil {
    private ByteBufferUtil() {
    }

    public static void putArray(ByteBuffer buffer, Object array) {
        if (array instanceof byte[])
            buffer.put((byte[]) array);
        else if (array instanceof float[]) {
            for (float f : (float[]) array)
                buffer.putFloat(f);
        } else if (array instanceof double[]) {
            for (double d : (double[]) array)
                buffer.putDouble(d);
        } else
            throw new IllegalArgumentException("Unsupported array: " + array);
    }

    /**
     * Fills the given array in place.
     */
    public static void getArray(ByteBuffer buffer, Object array) {
        if (array instanceof byte[])
            buffer.get((byte[]) array);
        else if (array instanceof float[]) {
            final float[] a = (float[]) array;
            for (int i = 0; i < a.length; i++)
                a[i] = buffer.getFloat();
        } else if (array instanceof double[]) {
            final double[] a = (double[]) array;
            for (int i = 0; i < a.length; i++)
                a[i] = buffer.getDouble();
        } else
            throw new IllegalArgumentException("Unsupported array: " + array);
    }
}
