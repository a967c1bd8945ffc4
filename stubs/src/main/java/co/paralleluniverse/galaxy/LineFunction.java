// Stand-in for the data-grid library: a small in-process grid written from its callers in this repository.
package co.paralleluniverse.galaxy;

import java.nio.ByteBuffer;

/**
 * A function run atomically on a line's raw bytes.
 */
public interface LineFunction<T> {
    T invoke(LineAccess lineAccess);

    interface LineAccess {
        ByteBuffer getForRead();

        /**
         * A writable buffer over the line; size -1 keeps the current size.
         */
        ByteBuffer getForWrite(int size);
    }
}
