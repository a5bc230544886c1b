/*
 * Holds a detected periodicity and a list of row indexes, with Lombok-generated getters,
 * equals/hashCode, and all-args and no-args constructors.
 */
package com.syvifen.rand.rowsuggester.v1.data;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class NoiseFilterResult {

	private int detectedPeriodicity;

	private List<Integer> filteredRowIndexes;

}
