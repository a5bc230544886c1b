/*
 * Holds an API key and user GUID, with Lombok-generated accessors, equality and toString.
 */
package com.syvifen.builder.commandline.data;

import lombok.Data;

import java.util.UUID;

@Data
public class AuthConfig {
	private String apiKey;
	private UUID userGuid;
}
