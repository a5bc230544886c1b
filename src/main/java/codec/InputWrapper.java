/*
 * Reads the length-prefixed byte arrays and encoded values that OutputWrapper writes, decoding
 * values with the Codecs it was given.
 */
package codec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;

/**
 * Reads what {@link OutputWrapper} writes.
 */
public class InputWrapper extends DataInputStream implements ObjectInput {

    private final Codecs codec;

    public InputWrapper(InputStream in, Codecs codec) {
        super(in);
        this.codec = codec;
    }

    public Codecs codec() {
        return codec;
    }

    public byte[] readBytes() throws IOException {
        // The length comes first, and readFully throws EOFException if the stream ends before that
        // many bytes arrive.
        byte[] bytes = new byte[readInt()];
        readFully(bytes);
        return bytes;
    }

    @Override
    public Object readObject() throws IOException {
        return codec.decode(readBytes());
    }
}
