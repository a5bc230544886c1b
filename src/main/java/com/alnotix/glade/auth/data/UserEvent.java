/*
 * Plain record of one user-related event, with Lombok generating accessors, equals, hashCode and
 * toString.
 */
package com.alnotix.glade.auth.data;

import java.util.UUID;

import lombok.Data;

@Data
public class UserEvent {

	public final static String USER_INDEX = "userGuid_creationTimestamp";


	private java.util.UUID bucketGuid;
	private java.util.UUID targetGuid;
	
	private java.util.UUID guid;
	
	private String event;	
	private String description;
}
