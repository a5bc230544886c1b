package encoding;

import java.nio.charset.StandardCharsets;

import json.JsonMapper;

/**
 * Writes .io files, a plain text format: the line {@link #HEADER} and then the JSON of the
 * configuration, in UTF-8 ({@link decoding.IoFileDecoder} reads them back).
 */
public class IoFileEncoder {

    /** First line of every .io file. */
    public static final String HEADER = "syvifen-io 1\n";

    /**
     * build() returns this same mapper, so every file is written with the settings of
     * JsonMapper.init().
     */
    private static final JsonMapper serializer = new JsonMapper().build();

    public static byte[] encode(Object data) {
        // A null value writes the literal null after the header. The header brings its own
        // newline, so the JSON always starts on line two.
        return (HEADER + serializer.toJson(data)).getBytes(StandardCharsets.UTF_8);
    }
}
