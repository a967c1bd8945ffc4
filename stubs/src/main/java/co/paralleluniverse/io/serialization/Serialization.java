// Stand-in for the serialization library: a small working replacement over java.io serialization, written from its callers in this repository.
package co.paralleluniverse.io.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

/**
 * Turns Serializable object graphs into bytes and back. Failures are thrown unchecked.
 */
public class Serialization {
    private static final Serialization INSTANCE = new Serialization();

    private Serialization() {
    }

    public static Serialization getInstance() {
        return INSTANCE;
    }

    public byte[] write(Object obj) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public Object read(byte[] buf) {
        return read(buf, 0);
    }

    /**
     * Reads the object that starts at offset and runs to the end of buf.
     */
    public Object read(byte[] buf, int offset) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buf, offset, buf.length - offset))) {
            return in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
