package encoding;

import com.syvifen.builder.data.WebQueryUncompiledConfiguration;

import java.nio.charset.StandardCharsets;

import json.JsonMapper;

/**
 * Writes .io files, a plain text format: the line {@link #HEADER} and then the JSON of the
 * configuration, in UTF-8 ({@link decoding.ByteDecoder} reads them back).
 */
public class ByteEncoder {

    /** First line of every .io file. */
    public static final String HEADER = "syvifen-io 1\n";

    private static final JsonMapper serializer = new JsonMapper().build();

    public static byte[] encode(Object data) {
        return (HEADER + serializer.toJson(data)).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Whether the configuration's login session applies: in extractor mode its pages load in the
     * recorded session (cookies kept) rather than a fresh one.
     */
    public static boolean appliesTo(WebQueryUncompiledConfiguration uc) {
        return publish.PublishHelper.requiresLogin(uc);
    }

    /**
     * Whether the configuration is still played from its login steps in the builder (they are not
     * compiled into a separate session): then extractor mode shares the tab's cookie jar.
     */
    public static boolean isUncompiled(WebQueryUncompiledConfiguration uc) {
        return publish.PublishHelper.requiresLogin(uc);
    }
}
