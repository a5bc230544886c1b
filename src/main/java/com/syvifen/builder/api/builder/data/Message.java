/*
 * Immutable id and payload pair; Lombok generates a constructor taking both fields.
 */
package com.syvifen.builder.api.builder.data;

import lombok.Data;

@Data
public class Message {

    private final String id;

    private final Object data;

}
