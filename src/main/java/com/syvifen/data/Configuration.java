/*
 * Lombok data holder naming a configuration by UUID, name, type and a linked configuration UUID.
 */
package com.syvifen.data;

import java.util.UUID;

import lombok.Data;

@Data
public class Configuration {
    private UUID guid;
    private String name;
    private String type;
    private UUID configuration;
}
