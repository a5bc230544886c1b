/*
 * Lombok's constructor takes timestamp, status, response and name in field order.
 */
package com.syvifen.data;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TestResult {

    private long timestamp;

    private String status;

    private int response;

    private String name;

}
