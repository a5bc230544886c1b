package buffer;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte buffer to serialize into.
 */
public class ByteBuf extends ByteArrayOutputStream implements AutoCloseable {

    public ByteBuf(int initialCapacity) {
        super(initialCapacity);
    }

    public byte[] toBytes() {
        return toByteArray();
    }

    /**
     * Declares no IOException, so try-with-resources needs no catch; the bytes stay readable after
     * closing.
     */
    @Override
    public void close() {
    }
}
