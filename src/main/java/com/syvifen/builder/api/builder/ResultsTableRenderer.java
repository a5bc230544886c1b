/*
 * Renders extracted result rows as HTML table rows, marking each cell whose value differs from the
 * matching original row. renderRows pairs the two row lists by position and pads the table,
 * appendRow writes the index cell and one cell per field and compares values, and makeHTML gathers
 * a field's value with its companion keys before appendCell writes a typed span. appendCell
 * recurses over list values.
 */
package com.syvifen.builder.api.builder;

import encoding.UrlEncoder;

import com.google.common.html.HtmlEscapers;

import com.syvifen.builder.api.builder.data.ResultValues;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.data.ConnectorVersion;
import com.syvifen.scraper.data.DataType;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ResultsTableRenderer {

    /**
     * DecimalFormat is not thread-safe, so each thread gets its own. The pattern groups thousands
     * and keeps at most five fraction digits: 1234567.123456 prints as 1,234,567.12346 where the
     * default locale uses comma grouping and a dot.
     */
    private static final ThreadLocal<DecimalFormat> decimalFormat = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            return new DecimalFormat("#,###.#####");
        }

    };
    /**
     * Both formatters print in UTC, so the whole-day test in formatTimestamp matches the calendar
     * date shown.
     */
    private static DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC();
    private static DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd").withZoneUTC();
    private static long millisPerDay = 86400000;

    /**
     * Null lists count as empty and rows are paired by index. Three data rows outside SINGLE mode
     * give rows 1 to 3 with data and 4 to 10 blank.
     */
    final String renderRows(List<Map<String, Object>> originalRows, List<Map<String, Object>> rows, List<ConnectorVersion.IO> fields,
            WebQueryUncompiledConfiguration.MappingMode mode) {
        if (rows == null) {
            rows = Collections.emptyList();
        }
        if (originalRows == null) {
            originalRows = Collections.emptyList();
        }
        StringBuilder builder = new StringBuilder();
        int index = 0;
        // Pad the table with empty rows up to this minimum
        int min = (mode == WebQueryUncompiledConfiguration.MappingMode.SINGLE ? 1 : 10);
        int commonLength = Math.max(rows.size(), originalRows.size());
        for (int i = 0; i < commonLength; i++) {
            // A missing original row becomes an empty map rather than null, because appendRow
            // reads originalValues for every data cell.
            Map<String, Object> originalMap = originalRows.size() > i ? originalRows.get(i) : Collections.<String, Object> emptyMap();
            Map<String, Object> map = (rows.size() > i ? rows.get(i) : Collections.<String, Object> emptyMap());
            appendRow(builder, index++, originalMap, map, fields);
        }
        for (int i = commonLength; i < min; i++) {
            // Null maps make appendRow write only empty cells, while numbering continues after the
            // last data row.
            appendRow(builder, i, null, null, fields);
        }
        return builder.toString();

    }

    /**
     * Appends nothing when the field's value is absent or null. Otherwise the entries under the
     * field name plus "/_source", "/_title", "/_text", "/_alt" and "/_currency" are copied in for
     * appendCell.
     */
    public static void makeHTML(StringBuilder builder, Map<String, Object> map, ConnectorVersion.IO io) {
        ResultValues values = new ResultValues();
        values.setValue(map.get(io.getName()));
        if (values.getValue() == null) {
            return;
        }
        values.setSource(map.get(io.getName() + "/_source"));
        values.setTitle(map.get(io.getName() + "/_title"));
        values.setText(map.get(io.getName() + "/_text"));
        values.setAlt(map.get(io.getName() + "/_alt"));
        values.setCurrency(map.get(io.getName() + "/_currency"));
        appendCell(values, builder, io.getType());

    }

    private static void appendCell(ResultValues values, StringBuilder builder, DataType.Type type) {
        // A list value yields one span per element, with companion lists read at the same index; a
        // missing companion list gives null for each element, and one shorter than the value list
        // makes list.get throw IndexOutOfBoundsException.
        if (values.getValue() instanceof List) {
            List<Object> valuesList = (List<Object>) values.getValue();
            List<Object> sourceList = (List<Object>) values.getSource();
            List<Object> titleList = (List<Object>) values.getTitle();
            List<Object> textList = (List<Object>) values.getText();
            List<Object> altList = (List<Object>) values.getAlt();
            List<Object> currencyList = (List<Object>) values.getCurrency();
            for (int i = 0; i < valuesList.size(); i++) {
                ResultValues newValues = new ResultValues();
                newValues.setValue(getElement(valuesList, i));
                newValues.setSource(getElement(sourceList, i));
                newValues.setTitle(getElement(titleList, i));
                newValues.setText(getElement(textList, i));
                newValues.setAlt(getElement(altList, i));
                newValues.setCurrency(getElement(currencyList, i));
                appendCell(newValues, builder, type);
            }
            return;
        }

        builder.append("<span title=\"");
        builder.append(HtmlEscapers.htmlEscaper().escape(values.getTitle().toString()));
        builder.append("\">");
        // A DATE value that is neither a Date nor a Long leaves the span empty.
        if (type == DataType.Type.DATE) {
            if (values.getValue() instanceof Date) {
                builder.append(formatTimestamp(((Date) values.getValue()).getTime()));
            } else if (values.getValue() instanceof Long) {
                builder.append(formatTimestamp(((Long) values.getValue()).longValue()));
            }
        } else if (type == DataType.Type.URL) {
            String url = values.getValue().toString();
            String text = values.getText().toString();
            builder.append("<a target=\"_blank\" href=\"");
            builder.append(HtmlEscapers.htmlEscaper().escape(url));
            builder.append("\">");
            builder.append(HtmlEscapers.htmlEscaper().escape(text));
            builder.append("</a>");
        } else if (type == DataType.Type.IMAGE) {
            builder.append("<img src=\"");
            if (!values.getValue().toString().toLowerCase().startsWith("https://")) {
                builder.append("/~img/");
                builder.append(UrlEncoder.encode(values.getValue().toString()));
            } else {
                builder.append(HtmlEscapers.htmlEscaper().escape(values.getValue().toString()));
            }
            builder.append("\" alt=\"");
            builder.append(HtmlEscapers.htmlEscaper().escape(values.getAlt().toString()));
            builder.append("\"/>");
        } else if (type == DataType.Type.CURRENCY) {
            // A non-numeric value formats as an empty string while the currency is still appended;
            // 1234.5 with "EUR" gives "1,234.5 EUR" under comma grouping.
            builder.append(formatNumber(values.getValue() instanceof Number ? ((Number) values.getValue()).doubleValue() : null));
            if (values.getCurrency() != null) {
                builder.append(' ');
                builder.append(HtmlEscapers.htmlEscaper().escape(values.getCurrency().toString()));
            }
        } else if (type == DataType.Type.DOUBLE || type == DataType.Type.FLOAT) {
            builder.append(formatNumber(values.getValue() instanceof Number ? ((Number) values.getValue()).doubleValue() : null));
        } else {
            builder.append(HtmlEscapers.htmlEscaper().escape(values.getValue().toString()));
        }
        builder.append("</span>");
    }

    // Timestamps on a whole UTC day are printed without the time part
    private static String formatTimestamp(long valueMs) {
        // 86400000 is exactly one day and prints as 1970-01-02, while 86400001 prints as
        // 1970-01-02 00:00:00; negative multiples also leave a zero remainder.
        DateTimeFormatter formatter = (valueMs % millisPerDay == 0 ? dateFormatter : dateTimeFormatter);
        return formatter.print(valueMs);
    }

    private static String formatNumber(Double value) {
        if (value == null) {
            return "";
        }
        DecimalFormat format = decimalFormat.get();
        return format.format(value.doubleValue());
    }

    private static Object getElement(List<Object> list, int index) {
        if (list == null) {
            return null;
        }

        return list.get(index);
    }

    /**
     * Writes one tr whose first cell is the 1-based index. With null fields only that cell
     * appears, an empty field list adds one blank cell, and a null values map, as for padding
     * rows, gives a blank cell per field before originalValues is read.
     */
    private void appendRow(StringBuilder builder, int i, Map<String, Object> originalValues, Map<String, Object> values,
            List<ConnectorVersion.IO> fields) {
        builder.append("<tr>\n");
        builder.append("<td class='index'>");
        builder.append(i + 1);
        builder.append("</td>");
        if (fields != null) {
            if (fields.size() == 0) {
                builder.append("<td></td>\n");
            }
            for (ConnectorVersion.IO field : fields) {
                if (values == null) {
                    builder.append("<td></td>\n");
                    continue;
                }
                final Object value = values.get(field.getName());
                builder.append("<td");
                String fieldString = field.getName();
                // A cell differing from the original gets a popover showing the original value
                boolean hasDifference = false;
                // The value and four companions are compared after RegressionFormer.normalizeValue
                // using Objects.equals, so two nulls match; /_currency is not compared, and the
                // first difference ends the scan.
                for (String s : new String[] { fieldString, fieldString + "/_source", fieldString + "/_title", fieldString + "/_text", fieldString + "/_alt" }) {
                    if (!Objects.equals(RegressionFormer.normalizeValue(originalValues.get(s)), RegressionFormer.normalizeValue(values.get(s)))) {
                        hasDifference = true;
                        break;
                    }
                }
                if (hasDifference) {
                    builder.append(" class=\"regress\" popover-placement=\"bottom\" popover-title=\"Original value\" popover-content=\"");
                    StringBuilder originalCell = new StringBuilder();
                    makeHTML(originalCell, originalValues, field);
                    // Escaped because the original cell's HTML is placed inside the
                    // popover-content attribute.
                    builder.append(HtmlEscapers.htmlEscaper().escape(originalCell.toString()));
                    builder.append("\" rel=\"popover\"");
                }

                builder.append('>');
                // A cell with no current value stays empty even when marked as a regression, so
                // only its popover shows the original.
                if (value != null) {
                    makeHTML(builder, values, field);
                }

                builder.append("</td>\n");

            }
        }
        builder.append("</tr>\n");
    }

}
