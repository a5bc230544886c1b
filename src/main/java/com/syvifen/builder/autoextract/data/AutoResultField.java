package com.syvifen.builder.autoextract.data;

import com.syvifen.builder.data.ResultField;
import com.syvifen.builder.data.Selection;

import java.util.List;
import java.util.Locale;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class AutoResultField extends ResultField {
    private String xpathWithinColumn;

    private String headerText;

    /** Header offset is the difference between the index position of header row and index position of data rows. **/
    private int headerOffset;

    /** Identification of data column in data XPath query. **/
    private Integer columnId;

    // "src" attribute of lazy-loaded image data, stored separately.
    private String lazyImageXPath;

    private Locale locale;

    public AutoResultField(
            int columnId, String headerText, int headerOffset, String lazyImageXPath,
            String xpathWithinColumn, String property, String type, String format, String regexpReplacement,
            Locale locale, boolean custom,
            List<Selection> examples, List<Selection> singleResultExamples, boolean required, Object value
    ) {
        // Passes null for two base-class arguments this constructor does not take.
        super(property, type, format, regexpReplacement, null, custom, examples, singleResultExamples, required, value, null);
        this.xpathWithinColumn = xpathWithinColumn;
        this.headerText = headerText;
        // The int argument is boxed here, so fields built by this constructor always have a
        // non-null columnId; the no-argument constructor leaves it null.
        this.columnId = columnId;
        this.lazyImageXPath = lazyImageXPath;
        this.locale = locale;
        this.headerOffset = headerOffset;
    }

    public AutoResultField() {
    }
}
