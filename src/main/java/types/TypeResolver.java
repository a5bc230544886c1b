package types;

import com.syvifen.scraper.data.DataType;

import java.util.Locale;

/**
 * Type names, as configurations hold them, to {@link DataType.Type}.
 */
public class TypeResolver {

    /** The type of the name, in any case; null for null or an unknown name. */
    public static DataType.Type resolve(String name) {
        if (name == null)
            return null;
        try {
            // Locale.ROOT keeps upper-casing independent of the default locale. Blank or unknown
            // names fall into the catch.
            return DataType.Type.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
