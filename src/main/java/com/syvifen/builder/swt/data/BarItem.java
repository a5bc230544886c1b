/*
 * Lombok-generated data holder pairing a link target with its display title.
 */
package com.syvifen.builder.swt.data;

import lombok.Data;

@Data
public class BarItem {
    private String href;
    private String title;
}
