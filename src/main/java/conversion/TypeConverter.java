package conversion;

import com.syvifen.scraper.data.DataType;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Converts extracted text to the value of a data type.
 */
public class TypeConverter {

    /**
     * @param format the date pattern for DATE values, may be null
     * @return the value, or null when the text does not convert
     */
    public static Object convert(DataType.Type type, String text, Object format) {
        // Null text gives null. A null type gives the text back untrimmed.
        if (text == null || type == null)
            return text;
        String s = text.trim();
        try {
            switch (type) {
                case INT:
                    // Commas, whitespace and no-break spaces are dropped first, so "1,234 567"
                    // gives 1234567. "12.5" fails and gives null.
                    return Integer.valueOf(s.replaceAll("[,\\s\u00A0]", ""));
                case DOUBLE:
                case FLOAT:
                case CURRENCY:
                    // FLOAT and CURRENCY also come back as Double: "1,234.50" gives 1234.5, while
                    // a currency sign makes it null.
                    return Double.valueOf(s.replaceAll("[,\\s\u00A0]", ""));
                case BOOLEAN:
                    // Anything but "true", in any letter case, is false and never null.
                    return Boolean.valueOf(s);
                case DATE:
                    // parse may stop before the end of the text, so trailing text after a matching
                    // date is ignored.
                    return format == null ? null : new SimpleDateFormat(format.toString()).parse(s);
                default:
                    return text;
            }
        } catch (NumberFormatException | ParseException e) {
            return null;
        }
    }
}
