/*
 * Turns result pages into CSV text on a writer supplied by the caller. The constructor fixes the
 * column order from the schema's output property names. The header and each result row become a
 * list of cells in that order, which writeLine formats, quotes and joins with commas before ending
 * the line with CRLF. Nothing is flushed or closed here.
 */
package csv;

import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.Page;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Writes result pages as CSV (RFC 4180): a header line of the schema's output property names,
 * then one line per result row with one cell per output property.
 */
public class CsvWriter {

    /**
     * The form of the dates of a marshalled {@link Page}, in UTC.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZoneUTC();

    private final Writer out;
    /**
     * Holds the column order for every line; when the schema has no output properties it stays
     * empty, so each row writes only an empty line.
     */
    private final List<String> columns = new ArrayList<>();

    public CsvWriter(Writer out, ConnectorVersion.Schema schema) {
        this.out = out;
        if (schema.getOutputProperties() != null) {
            for (ConnectorVersion.IO io : schema.getOutputProperties()) {
                columns.add(io.getName());
            }
        }
    }

    public void writeHeader() throws IOException {
        writeLine(new ArrayList<Object>(columns));
    }

    public void writePages(Page... pages) throws IOException {
        write(false, pages);
    }

    /**
     * Writes the header first when <code>header</code> is set, then the rows of every page.
     */
    public void write(boolean header, Page[] pages) throws IOException {
        if (header) {
            writeHeader();
        }
        for (Page page : pages) {
            // Null pages and pages without results are skipped rather than failing.
            if (page == null || page.getResults() == null) continue;
            for (Map<String, Object> row : page.getResults()) {
                List<Object> cells = new ArrayList<>(columns.size());
                for (String column : columns) {
                    // A column missing from the row map gives null, which format turns into an
                    // empty cell; keys that are not columns are ignored.
                    cells.add(row.get(column));
                }
                writeLine(cells);
            }
        }
    }

    private void writeLine(List<Object> cells) throws IOException {
        for (int i = 0; i < cells.size(); i++) {
            if (i > 0) out.write(',');
            out.write(quote(format(cells.get(i))));
        }
        out.write("\r\n");
    }

    private static String format(Object value) {
        if (value == null) return "";
        if (value instanceof Date) return dateFormatter.print(((Date) value).getTime());
        if (value instanceof Collection) {
            List<String> elements = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                elements.add(format(element));
            }
            // Elements are formatted recursively and joined with ", ", so a list of a and b
            // becomes a, b, which quote then wraps in double quotes because of the comma.
            return String.join(", ", elements);
        }
        return value.toString();
    }

    private static String quote(String cell) {
        if (cell.indexOf(',') < 0 && cell.indexOf('"') < 0 && cell.indexOf('\n') < 0 && cell.indexOf('\r') < 0) {
            return cell;
        }
        // Embedded quotes are doubled inside the wrapping quotes, so say "hi" becomes "say
        // ""hi""".
        return '"' + cell.replace("\"", "\"\"") + '"';
    }
}
