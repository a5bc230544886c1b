/*
 * Holds one page of results from a connector, along with its error state, and renders it as XML
 * through JAXB annotations on the accessors. Lombok generates the remaining getters, setters,
 * equals and toString. PageError carries an ErrorType and writes its message and type onto a Page
 * through toPage or updatePage. The map-valued getters go through MapAdapter, which flattens each
 * map into named properties of string values. The adapter only marshals, so this XML cannot be
 * read back into the maps.
 */
package com.syvifen.data;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Data;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
@XmlType
@Data
public class Page {
    private static final Logger logger = LoggerFactory.getLogger(Page.class);

    public static final String CURRENCY_PROPERTY_EXTENSION = "currency";
    public static final String UTC_PROPERTY_EXTENSION = "utc";
    public static final String TEXT_PROPERTY_EXTENSION = "text";
    public static final String ALT_PROPERTY_EXTENSION = "alt";
    public static final String TITLE_PROPERTY_EXTENSION = "title";
    public static final String SOURCE_PROPERTY_EXTENSION = "source";

    public static enum ErrorType {
        TimeoutException,
        UnauthorizedException,
        NotFoundException,
        ServerErrorException,
        UnexpectedErrorException,
        SearchException,
        TooMuchCpuRequiredException,
        TooMuchMemoryRequiredException,
        DefinitionError,
        InputException,
        ConnectorNotFoundException,
        NoDataFoundException
    }

    /**
     * A checked error that carries its type with it. The constructors that take no message get a
     * default text from messageFor.
     */
    public static class PageError extends Exception {
        private final ErrorType errorType;

        public PageError(ErrorType errorType) {
            super(messageFor(errorType));
            this.errorType = errorType;
        }

        public PageError(ErrorType errorType, String message) {
            super(message);
            this.errorType = errorType;
        }

        public PageError(ErrorType errorType, Throwable cause) {
            super(messageFor(errorType), cause);
            this.errorType = errorType;
        }

        /**
         * Builds a Page that holds only the error fields; every other field stays null.
         */
        public Page toPage() {
            Page page = new Page();
            updatePage(page);
            return page;
        }

        public void updatePage(Page page) {
            page.setError(getMessage());
            page.setErrorType(getErrorType());
        }

        /**
         * Logs the original exception at warn level but does not attach it as the cause or expose
         * its text, so the Page shows only the generic message.
         */
        public static PageError unexpectedError(Throwable e) {
            logger.warn("There was an unexcepted exception", e);
            return new PageError(ErrorType.UnexpectedErrorException, "Unexpected error.");
        }

        @Override
        public String toString() {
            return this.getMessage();
        }

        /**
         * Prefixes the type name, so PageError(TimeoutException) yields "TimeoutException:
         * Timeout.". This prefixed form is what updatePage stores in Page.error and what toString
         * returns; a null message gives "Type: null".
         */
        @Override
        public String getMessage() {
            return this.errorType + ": " + super.getMessage();
        }

        public ErrorType getErrorType() {
            return errorType;
        }

        /**
         * Only the CPU, memory and timeout types have their own text; every other type falls back
         * to "Error".
         */
        private static String messageFor(ErrorType type) {
            if (type == ErrorType.TooMuchCpuRequiredException) return "Too much CPU is required to process this page.";
            if (type == ErrorType.TooMuchMemoryRequiredException)
                return "Too much memory is required to process this page.";
            if (type == ErrorType.TimeoutException) return "Timeout.";
            return "Error";
        }
    }

    /**
     * No zone is set, so Joda prints the instant in the default time zone, and the text carries no
     * offset.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    // Marshal-only: each non-null map value becomes a property holding its values as strings, dates formatted.
    static final class MapAdapter extends XmlAdapter<Properties, Map<String, Object>> {

        @Override
        public final Map<String, Object> unmarshal(Properties p) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final Properties marshal(Map<String, Object> m) {
            if (m == null) return null;

            Properties properties = new Properties();

            for (Entry<String, Object> entry : m.entrySet()) {
                if (entry.getValue() != null) {
                    Property property = new Property();
                    // The key becomes the property's name attribute, so each value list says which
                    // field it belongs to.
                    property.name = entry.getKey();
                    // A collection value becomes several entries under one name, and any other
                    // value becomes a single entry; for example, {"price": 5} gives the name
                    // "price" with values ["5"].
                    Collection<?> list = entry.getValue() instanceof Collection ? (Collection<?>) entry.getValue() : Collections.singletonList(entry.getValue());
                    property.values = Lists.newArrayListWithCapacity(list.size());
                    for (Object value : list) {
                        // Null elements inside a collection are kept as null entries, whereas a
                        // null map value was skipped above.
                        property.values.add(value == null ? null : (value instanceof Date ? dateFormatter.print(((Date) value).getTime()) : value.toString()));
                    }
                    properties.property.add(property);
                }
            }

            return properties;
        }
    }

    @XmlType
    static final class Properties {
        @XmlElement(name = "property")
        List<Property> property = new ArrayList<Property>();

        /**
         * JAXB needs a no-arg constructor to build its context, and a private one is enough.
         */
        private Properties() {}
    }

    @XmlType
    @XmlRootElement
    static final class Property {
        @XmlAttribute(name = "name")
        String name;

        @XmlElement(name = "a")
        List<String> values;

        private Property() {}
    }

	private UUID guid;
	private String title;
	private UUID queryGuid;
	private Integer offset;
	private Integer page;
	private Integer resultsReturned;
	private Integer fieldsReturned;
    private List<Map<String, Object>> results;
    private Map<String, Object> pagination;
    private Map<String, Object> data;
	private Long totalResults;
	/**
	 * Set by PageError.updatePage; it stays null on a page without an error.
	 */
	private ErrorType errorType;
	private String error;
	private List<String> cookies;
	private UUID connectorVersionGuid;
	private UUID connectorGuid;
	private String pageUrl;
	private String pageUrlPostData;
	private Long cpuTime;
	private String source;

    /**
     * Written by hand so that the adapter annotation sits on the accessor JAXB reads; Lombok does
     * not generate a getter that already exists.
     */
    @XmlJavaTypeAdapter(MapAdapter.class)
    public Map<String, Object> getPagination() {
        return pagination;
    }

    @XmlJavaTypeAdapter(MapAdapter.class)
    public Map<String, Object> getData() {
        return data;
    }

    /**
     * The adapter applies to each map in the list, giving one result element per map inside a
     * results wrapper.
     */
    @XmlJavaTypeAdapter(MapAdapter.class)
    @XmlElementWrapper(name = "results")
    @XmlElement(name = "result")
	public List<Map<String, Object>> getResults() {
		return results;
	}

    /**
     * Cookies are wrapped the same way as results, with one cookie element per string.
     */
    @XmlElementWrapper(name = "cookies")
    @XmlElement(name = "cookie")
	public List<String> getCookies() {
		return cookies;
	}
}
