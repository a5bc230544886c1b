/*
 * Holds one header name and value; @Data generates accessors and value equality.
 */
package com.syvifen.builder.data;

import lombok.Data;

@Data
public class WQHeaderPair {

    private String name;
    private String value;
}
