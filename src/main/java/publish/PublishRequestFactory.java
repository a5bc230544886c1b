package publish;

import codec.ValueHolder;

import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.EncryptedPublishRequest;
import com.syvifen.data.PublishRequest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import json.JsonMapper;

/**
 * Encrypts publish requests of configurations that log in, with a key derived from the user's
 * credentials per domain ({domain: {username, password}}): for each input of the decryption schema
 * the value named by the input in its domain's map, salted with the connector guid (PBKDF2), AES-GCM.
 * The payload is the base64 of IV and cipher text; decrypting with other credentials fails.
 */
public class PublishRequestFactory {

    private static final JsonMapper serializer = new JsonMapper().build();
    private static final SecureRandom random = new SecureRandom();
    private static final int IV_LENGTH = 12;

    public static EncryptedPublishRequest encrypt(PublishRequest request, List<ConnectorVersion.IO> decryptionSchema,
            Map<String, ? extends Map<String, String>> credentials, UUID connectorGuid) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(decryptionSchema, credentials, connectorGuid), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(serializer.toJson(request).getBytes(StandardCharsets.UTF_8));
            byte[] payload = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
            return new EncryptedPublishRequest(new ValueHolder(Base64.getEncoder().encodeToString(payload)), decryptionSchema);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @throws IllegalArgumentException for credentials other than those it was encrypted with */
    public static PublishRequest decrypt(EncryptedPublishRequest request, Map<String, ? extends Map<String, String>> credentials, UUID connectorGuid) {
        if (request.getVersion() != EncryptedPublishRequest.VERSION_1) {
            throw new IllegalArgumentException("Unknown publish request version " + request.getVersion());
        }
        byte[] payload = Base64.getDecoder().decode((String) request.getPayload().value());
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(request.getDecryptionSchema(), credentials, connectorGuid),
                    new GCMParameterSpec(128, payload, 0, IV_LENGTH));
            byte[] json = cipher.doFinal(payload, IV_LENGTH, payload.length - IV_LENGTH);
            return serializer.fromJson(new String(json, StandardCharsets.UTF_8), PublishRequest.class);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Wrong credentials", e);
        }
    }

    private static SecretKeySpec key(List<ConnectorVersion.IO> decryptionSchema, Map<String, ? extends Map<String, String>> credentials,
            UUID connectorGuid) throws GeneralSecurityException {
        StringBuilder secret = new StringBuilder();
        for (ConnectorVersion.IO input : decryptionSchema) {
            Map<String, String> domain = credentials.get(input.getDomain());
            if (domain == null || domain.get(input.getName()) == null) {
                throw new IllegalArgumentException("No " + input.getName() + " for " + input.getDomain());
            }
            secret.append(domain.get(input.getName())).append('\u0000');
        }
        byte[] salt = ("syvifen-publish:" + connectorGuid).getBytes(StandardCharsets.UTF_8);
        PBEKeySpec spec = new PBEKeySpec(secret.toString().toCharArray(), salt, 10000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
