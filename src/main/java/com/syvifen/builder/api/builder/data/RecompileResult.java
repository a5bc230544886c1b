/*
 * Immutable result of a recompile: an unsaved-changes flag, an auto data container configuration
 * and a configuration map keyed by string.
 */
package com.syvifen.builder.api.builder.data;

import com.syvifen.builder.autoextract.data.AutoDataContainerConfiguration;

import java.util.Map;

import lombok.Data;

@Data
public class RecompileResult {

    private final boolean unsavedChanges;

    private final AutoDataContainerConfiguration autoDataContainerConfiguration;

    private final Map<String, Object> configuration;

}
