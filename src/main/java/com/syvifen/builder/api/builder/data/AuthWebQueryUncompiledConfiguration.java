/*
 * Adds a credentials field to the uncompiled web query configuration, with Lombok-generated
 * accessors.
 */
package com.syvifen.builder.api.builder.data;

import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.publish.utils.data.Credentials;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString
public class AuthWebQueryUncompiledConfiguration extends WebQueryUncompiledConfiguration {

    private Credentials authCredentials;

}
