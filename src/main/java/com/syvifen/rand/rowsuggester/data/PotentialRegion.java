/*
 * Pairs a periodicity and XPath with DOM row subtrees and a filtered comparison matrix; Lombok
 * adds accessors and constructors.
 */
package com.syvifen.rand.rowsuggester.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.w3c.dom.Element;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PotentialRegion {

    private Integer periodicity;
    private String xpath;
    /**
     * Jackson skips this field and the matrix, so JSON carries only periodicity and xpath.
     */
    @JsonIgnore
    private List<Element> potentialRowSubTrees;
    @JsonIgnore
    private double[][] compMatrixFiltered;

}
