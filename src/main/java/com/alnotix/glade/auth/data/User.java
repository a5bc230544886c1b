/*
 * Holds a user's identity, email, roles and organization, with static checks for role membership
 * and a binary encoding. writeExternal and readExternal must keep the same field order: a leading
 * byte, email, username, then the codec-encoded role list. serialize runs writeExternal into a
 * fresh buffer and returns its bytes.
 */
package com.alnotix.glade.auth.data;

import serial.BinarySerializable;

import buffer.ByteBuf;

import java.beans.ConstructorProperties;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.SneakyThrows;

import codec.Codecs;
import codec.InputWrapper;
import codec.OutputWrapper;

@Data
public class User implements BinarySerializable {
	public final static String EMAIL_REGEXP = "^(?i)[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$";
	/**
	 * Only lowercase letters and digits, at least four: "ab12" passes, "Ab12" and "abc" fail.
	 */
	public final static String USERNAME_REGEXP = "^[a-z0-9]{4,}$";
	/**
	 * Three to ten uppercase letters, digits or underscores; ROLE_ADMIN and ROLE_SUPPORT both fit.
	 */
	public final static String ROLE_REGEXP = "^[A-Z0-9_]{3,10}$";

	public final static Pattern EMAIL_PATTERN = Pattern.compile(EMAIL_REGEXP);
	public final static Pattern USERNAME_PATTERN = Pattern.compile(USERNAME_REGEXP);

	public final static UUID PUBLIC_ORG_GUID = new UUID(0L, 0L);
	public final static UUID SYSTEM_GUID = UUID.fromString("84920b9e-9578-3948-0174-5f15b344d094");
	public final static UUID STORE_GUID = UUID.fromString("573821b0-3020-11e3-aa6e-0800200c9a66");
	public final static UUID QC_GUID = UUID.fromString("a91164e0-303b-11e3-aa6e-0800200c9a66");
	/**
	 * Shared instance with null roles, so both role checks below return false for it.
	 */
	public final static User ANONYMOUS = new User(null, "ANONYMOUS", null, null, PUBLIC_ORG_GUID);
	public final static User STORE_USER = new User(STORE_GUID, "example store", null, null, PUBLIC_ORG_GUID);

	public final static String EMAIL_INDEX = "email_unique";
	public final static String CREATION_INDEX = "created";

	public static final String ROLE_ADMIN = "ADMIN";
	public static final String ROLE_SUPPORT = "SUPPORT";

	/**
	 * Null roles count as no roles; otherwise true only when the list holds exactly "ADMIN", since
	 * contains compares case-sensitively.
	 */
	public static boolean isOrgAdmin(User user) {
		if(user.getRoles() == null)
			return false;

		if(user.getRoles().contains(ROLE_ADMIN))
			return true;

		return false;
	}

	/**
	 * True when the lists share an entry: ["SUPPORT"] against ["ADMIN","SUPPORT"] gives true,
	 * while an empty roles argument always gives false.
	 */
	public static boolean userHasOneOfRoles(User user, Collection<String> roles) {
		if(user.getRoles() == null)
			return false;

		if(Collections.disjoint(user.getRoles(), roles))
			return false;

		return true;
	}


	@Override
	@SneakyThrows
	public void writeExternal(ObjectOutput out) {
		// The cast throws for any ObjectOutput that is not the codec's wrapper.
		final OutputWrapper w = (OutputWrapper) out;
		// The order of these writes must match the reads in readExternal.
		w.write(0);
		w.writeUTF(email);
		w.writeUTF(username);
		w.writeBytes(w.codec().encode(roles));
	}

	@Override
	@SneakyThrows
	@SuppressWarnings("unchecked")
	public void readExternal(ObjectInput in) {
		final InputWrapper r = (InputWrapper) in;
		// Discards the leading byte written by writeExternal.
		r.read();
		email = r.readUTF();
		username = r.readUTF();
		roles = (List<String>) r.codec().decode(r.readBytes());
	}

	@SneakyThrows
	public byte[] serialize() {
		// The buffer is closed after toBytes returns.
		try (final ByteBuf b = new ByteBuf(200)) {
			writeExternal(Codecs.instance().wrap(b));
			return b.toBytes();
		}
	}

	private UUID guid;
	private String username;
	private String email;
	private java.util.List<String> roles;
	private UUID orgGuid;
	
	/**
	 * Lets bean-aware mappers bind these property names to constructor arguments in this order.
	 */
	@ConstructorProperties(value = {"guid", "username", "email", "roles", "orgGuid"})
	public User(UUID guid, String username, String email, List<String> roles, UUID orgGuid) {
		this.guid = guid;
		this.username = username;
		this.email = email;
		this.roles = roles;
		this.orgGuid = orgGuid;
	}

	/**
	 * Leaves every field null until setters or readExternal fill it.
	 */
	public User() {
	}
}
