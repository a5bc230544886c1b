/*
 * Encodes any value to a byte array with Java serialization and decodes it back, through one
 * shared instance. wrap gives an OutputWrapper whose writeObject stores such encodings with a
 * length prefix, and InputWrapper reads them back through decode. I/O failures surface unchecked
 * as UncheckedIOException, and a decoded class that cannot be found surfaces as
 * IllegalStateException.
 */
package codec;

import buffer.ByteBuf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

/**
 * Binary streams for {@code serial.BinarySerializable} values; encodes nested values with Java
 * serialization.
 */
public class Codecs {

    private static final Codecs INSTANCE = new Codecs();

    public static Codecs instance() {
        return INSTANCE;
    }

    /** A stream writing into the buffer; an {@link OutputWrapper}. */
    public ObjectOutput wrap(ByteBuf buffer) {
        return new OutputWrapper(buffer, this);
    }

    public byte[] encode(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream before toByteArray flushes its last buffered block into bytes.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public Object decode(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
