/*
 * Carries a guessed type name together with example selections.
 */
package com.syvifen.builder.api.builder.data;

import com.syvifen.builder.data.Selection;

import java.util.List;

import lombok.Data;

@Data
public class GuessedData {

    private String type;

    private List<Selection> examples;

}
