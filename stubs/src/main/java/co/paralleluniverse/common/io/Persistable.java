// Stand-in for the common I/O library: a small working replacement written from its callers in this repository.
package co.paralleluniverse.common.io;

import java.nio.ByteBuffer;

/**
 * An object with a binary form: write and read use the same layout, and size() is its byte count.
 */
public interface Persistable {
    int size();

    void write(ByteBuffer buffer);

    void read(ByteBuffer buffer);
}
