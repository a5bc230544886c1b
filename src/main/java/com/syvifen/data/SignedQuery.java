/*
 * Holds a query together with an HMAC-SHA1 digest over the query JSON, user GUID, optional org
 * GUID and expiry; sign computes that digest with digest and stores it alongside its inputs, and
 * Lombok generates the constructors and accessors.
 */
package com.syvifen.data;

import java.nio.charset.Charset;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class SignedQuery {

	private static final Charset utf8Charset = Charset.forName("UTF8");

	private String requestId;
	private String queryJson;
	private Long expiresAt;
	private UUID userGuid;
	private UUID orgGuid;
	private byte[] digest;

	public static SignedQuery sign(String id, String queryJson, UUID userGuid, UUID orgGuid, byte[] key, Long expiresAt) {

		// The all-args constructor follows field order, so expiresAt comes before the GUIDs here,
		// unlike in sign's own parameters.
		return new SignedQuery(id, queryJson, expiresAt, userGuid, orgGuid, digest(queryJson, userGuid, orgGuid, key, expiresAt));
	}

	/**
	 * Checked exceptions, such as an unusable key, are rethrown unchecked.
	 */
	@SneakyThrows
	public static byte[] digest(String queryJson, UUID userGuid, UUID orgGuid, byte[] key, Long expiresAt) {
		final Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		final String plainTextQueryStr;
		// The org GUID is only part of the signed text when it is set and not the all-zero UUID
		if(orgGuid == null || orgGuid.equals(new UUID(0, 0))) {
			// Fields are joined with colons, for example "{}:<userGuid>:1700" when no org GUID is
			// set.
			plainTextQueryStr = queryJson + ":" + userGuid + ":" + expiresAt;
		} else {
			plainTextQueryStr = queryJson + ":" + userGuid + ":" + orgGuid + ":" + expiresAt;
		}
		return mac.doFinal(plainTextQueryStr.getBytes(utf8Charset));
	}
}
