package decoding;

import encoding.IoFileEncoder;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads .io files written by {@link IoFileEncoder#encode(Object)}: gives the JSON bytes after the
 * header line.
 */
public class IoFileDecoder {
    private final byte[] bytes;

    public IoFileDecoder(byte[] bytes) {
        this.bytes = bytes;
    }

    /** @throws IllegalArgumentException when the bytes do not start with the .io header */
    public byte[] decode() {
        byte[] header = IoFileEncoder.HEADER.getBytes(StandardCharsets.UTF_8);
        // The header is compared as UTF-8 bytes. Input shorter than the header fails too, rather
        // than being read past its end.
        if (bytes.length < header.length || !Arrays.equals(header, Arrays.copyOf(bytes, header.length))) {
            throw new IllegalArgumentException("Not an .io file");
        }
        // A copy. A file that holds only the header gives an empty array.
        return Arrays.copyOfRange(bytes, header.length, bytes.length);
    }
}
