/*
 * Wraps an encrypted publish payload with a format version and the IO list needed to read it. Both
 * constructors leave version at VERSION_1.
 */
package com.syvifen.data;

import codec.ValueHolder;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
public class EncryptedPublishRequest {
    private ValueHolder payload;
    public static final int VERSION_1 = 1;
    private int version = VERSION_1;
    private List<ConnectorVersion.IO> decryptionSchema;

    public EncryptedPublishRequest(ValueHolder payload, List<ConnectorVersion.IO> decryptionSchema) {
        this.payload = payload;
        this.decryptionSchema = decryptionSchema;
    }
}
