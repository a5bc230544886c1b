/*
 * Writes a byte array as a four-byte big-endian length and then the bytes, and writes a value as
 * such an array holding its Codecs encoding, in the form InputWrapper reads.
 */
package codec;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.OutputStream;

/**
 * A binary output stream that also writes length-prefixed byte arrays and encoded values.
 */
public class OutputWrapper extends DataOutputStream implements ObjectOutput {

    private final Codecs codec;

    public OutputWrapper(OutputStream out, Codecs codec) {
        super(out);
        this.codec = codec;
    }

    public Codecs codec() {
        return codec;
    }

    /**
     * This overload takes a byte array, not DataOutputStream's String, and adds the length prefix.
     */
    public void writeBytes(byte[] bytes) throws IOException {
        writeInt(bytes.length);
        write(bytes);
    }

    @Override
    public void writeObject(Object value) throws IOException {
        writeBytes(codec.encode(value));
    }
}
