package stages;

import app.util.UrlResolver;

import budget.CpuBudget;
import budget.CpuLimitException;

import conversion.TypeConverter;

import dom.NodeSerializer;

import pipeline.PipelineStopException;

import regex.CancellationToken;

import xml.highlight.MatchFinder;

import xpath.XPathEvaluator;

import com.syvifen.data.Page;
import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.PipelineStage;
import com.syvifen.scraper.data.PipelineStageData;
import com.syvifen.scraper.data.ScraperPipelineData;
import com.syvifen.scraper.data.XPathType;
import com.syvifen.scraper.stage.config.data.SimpleScraperPipelineStageConfig;

import java.net.MalformedURLException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpression;

import lombok.SneakyThrows;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Extracts one property of a result row: the stage's XPaths are evaluated relative to the row node
 * (the whole document for a single-result pipeline), the text of what they select is cut by the
 * regexp, converted to the property's type and written into the row together with its companion
 * keys <code>&lt;property&gt;/_source</code>, <code>/_title</code>, <code>/_text</code> (URL),
 * <code>/_alt</code> (IMAGE) and <code>/_currency</code> (CURRENCY).
 * <p>
 * NODESET gives one value per selected node (a list); TEXTSET one value from the text of all
 * selected nodes (URL and IMAGE: the first node); TEXT the string the XPath evaluates to. Several
 * XPaths are alternatives: the first that selects anything is used.
 */
public class SimpleStage implements PipelineStage<ScraperPipelineData> {

    private static final XPathEvaluator xpathEvaluator = new XPathEvaluator();
    private static final NodeSerializer nodeSerializer = new NodeSerializer();

    /**
     * A currency symbol or an ISO 4217 code.
     */
    private static final Pattern currencyPattern = Pattern.compile("\\p{Sc}|\\b[A-Z]{3}\\b");

    protected final SimpleScraperPipelineStageConfig config;
    protected final Map<String, String> namespaces;

    /**
     * The XPaths compiled once, or null when compilation is deferred to the first row of a run.
     */
    private final PipelineStageData compiled;

    private final CancellationToken.AbortablePattern regexp;

    public SimpleStage(SimpleScraperPipelineStageConfig config, Map<String, String> namespaces) {
        this.config = config;
        this.namespaces = namespaces;
        // The regexp is compiled here, so a bad regexp fails construction with RegexException.
        this.regexp = config.getRegexp() == null ? null : CancellationToken.compile(config.getRegexp());
        // Only TRUE defers; a null flag compiles now, so XPath errors surface at construction.
        this.compiled = Boolean.TRUE.equals(config.getCompilationDeferred()) ? null : compileXPaths();
    }

    /**
     * The XPath sources of this stage.
     */
    protected List<String> xpathSources() {
        return config.getXpaths();
    }

    @SneakyThrows
    private PipelineStageData compileXPaths() {
        // XPathException leaves undeclared through SneakyThrows, also from process when
        // compilation was deferred.
        return new PipelineStageData(compile(xpathSources()), compile(config.getLazyImageXPaths()));
    }

    private List<XPathExpression> compile(List<String> sources) throws xpath.XPathException {
        // Null sources stay null; null and empty entries are skipped, so the list may be empty.
        if (sources == null) return null;
        List<XPathExpression> result = new ArrayList<>(sources.size());
        for (String source : sources) {
            if (source != null && !source.isEmpty()) {
                result.add(xpathEvaluator.compile(source, namespaces));
            }
        }
        return result;
    }

    @Override
    public ScraperPipelineData process(int idx, ScraperPipelineData data, CpuBudget budget) {
        // Checked before any work; an exceeded budget aborts the whole extraction rather than this
        // row.
        if (!budget.isWithinLimit()) {
            throw new CpuLimitException();
        }

        // The slot of this stage is shared by all rows of one extraction.
        PipelineStageData stageData = data.getPipelineStageDataList().get(idx);
        // The list must already hold an entry at idx (set, not add). A deferred stage compiles on
        // the first row and stores the result, so later rows reuse it.
        if (stageData == null) {
            stageData = compiled != null ? compiled : compileXPaths();
            data.getPipelineStageDataList().set(idx, stageData);
        }

        Map<String, Object> result = data.getResult();
        if (result == null) {
            result = new LinkedHashMap<>();
            data.setResult(result);
        }

        String property = config.getProperty();
        List<Value> values = extract(data, stageData, budget);

        // Nothing found: a required stage drops the row. A default is written only if overwriting
        // is allowed or the property is still unset. No companion keys are written and
        // nonDefaultValueFound is not set.
        if (values.isEmpty()) {
            if (config.isRequired()) {
                throw new PipelineStopException();
            }
            if (config.getDefaultValue() != null && (config.isCanOverwrite() || result.get(property) == null)) {
                result.put(property, config.getDefaultValue());
            }
            return data;
        }

        // An existing value is kept unless the stage may overwrite it.
        if (result.get(property) != null && !config.isCanOverwrite()) {
            return data;
        }

        DataType.Type type = config.getType();
        if (config.getXpathType() == XPathType.NODESET) {
            // Parallel lists: index i of each belongs to the i-th value.
            List<Object> value = new ArrayList<>(), source = new ArrayList<>(), title = new ArrayList<>(),
                    text = new ArrayList<>(), alt = new ArrayList<>(), currency = new ArrayList<>();
            for (Value v : values) {
                value.add(v.value);
                source.add(v.source);
                title.add(v.title);
                text.add(v.text);
                alt.add(v.alt);
                currency.add(v.currency);
            }
            put(result, property, type, value, source, title, text, alt, currency);
        } else {
            Value v = values.get(0);
            put(result, property, type, v.value, v.source, v.title, v.text, v.alt, v.currency);
        }
        // Set only when an extracted value was written, never for a default.
        data.setNonDefaultValueFound(true);
        return data;
    }

    private static void put(Map<String, Object> result, String property, DataType.Type type, Object value, Object source,
                            Object title, Object text, Object alt, Object currency) {
        // Companion keys are written even when null, replacing those of an earlier stage.
        result.put(property, value);
        result.put(property + "/_" + Page.SOURCE_PROPERTY_EXTENSION, source);
        result.put(property + "/_" + Page.TITLE_PROPERTY_EXTENSION, title);
        // At most one type-specific companion key is written.
        if (type == DataType.Type.URL) {
            result.put(property + "/_" + Page.TEXT_PROPERTY_EXTENSION, text);
        } else if (type == DataType.Type.IMAGE) {
            result.put(property + "/_" + Page.ALT_PROPERTY_EXTENSION, alt);
        } else if (type == DataType.Type.CURRENCY) {
            result.put(property + "/_" + Page.CURRENCY_PROPERTY_EXTENSION, currency);
        }
    }

    /**
     * One extracted value and the text its companion keys hold.
     */
    private static final class Value {
        Object value;
        String source;
        String title;
        String text;
        String alt;
        String currency;
    }

    private List<Value> extract(ScraperPipelineData data, PipelineStageData stageData, CpuBudget budget) {
        Node context = data.getCurrentNode();
        List<Value> values = new ArrayList<>();
        DataType.Type type = config.getType();

        // TEXT stops at the first XPath whose string is not blank, even if the regexp or
        // conversion then drops it; later XPaths are not tried. With no node, a URL's text is the
        // value text and an IMAGE's alt is "".
        if (config.getXpathType() == XPathType.TEXT) {
            for (XPathExpression xpath : orEmpty(stageData.getResolvedXPaths())) {
                String text = XPathEvaluator.evaluateString(xpath, context);
                if (text != null && !text.trim().isEmpty()) {
                    addValue(values, text.trim(), text.trim(), null, data, budget);
                    break;
                }
            }
            return values;
        }

        // Lazy-loaded images name their real source in other attributes; those XPaths come first.
        List<Node> nodes = new ArrayList<>();
        // Lazy-image XPaths take precedence; the main XPaths run only if they select nothing.
        if (type == DataType.Type.IMAGE) {
            nodes = select(stageData.getResolvedLazyImageXPaths(), context);
        }
        if (nodes.isEmpty()) {
            nodes = select(stageData.getResolvedXPaths(), context);
        }
        if (nodes.isEmpty()) {
            return values;
        }

        if (config.getXpathType() == XPathType.NODESET) {
            for (Node node : nodes) {
                addValue(values, textOf(node), titleOf(node), node, data, budget);
            }
        } else if (type == DataType.Type.URL || type == DataType.Type.IMAGE) {
            // URL and IMAGE use only the first node.
            addValue(values, textOf(nodes.get(0)), titleOf(nodes.get(0)), nodes.get(0), data, budget);
        } else {
            StringBuilder text = new StringBuilder();
            for (Node node : nodes) {
                String t = textOf(node);
                // Empty texts are skipped, so no doubled separators appear.
                if (t.isEmpty()) continue;
                // Plain texts are joined by one space: "12" and "USD" give "12 USD". Markup is
                // concatenated as is.
                if (text.length() > 0 && !config.isReturnXML() && type != DataType.Type.HTML) text.append(' ');
                text.append(t);
            }
            // Title and companion element come from the first node.
            addValue(values, text.toString(), titleOf(nodes.get(0)), nodes.get(0), data, budget);
        }
        return values;
    }

    private static List<XPathExpression> orEmpty(List<XPathExpression> xpaths) {
        return xpaths == null ? new ArrayList<XPathExpression>() : xpaths;
    }

    private static List<Node> select(List<XPathExpression> xpaths, Node context) {
        List<Node> nodes = new ArrayList<>();
        for (XPathExpression xpath : orEmpty(xpaths)) {
            NodeList nl = XPathEvaluator.selectNodes(xpath, context);
            for (int i = 0; i < nl.getLength(); i++) {
                nodes.add(nl.item(i));
            }
            // The first XPath that selects anything wins, and all of its nodes are kept.
            if (!nodes.isEmpty()) break;
        }
        return nodes;
    }

    /**
     * The text of a node, or its markup for HTML values and <code>returnXML</code>. An element with
     * a class of <code>classToImageMap</code> gives the mapped image URL.
     */
    private String textOf(Node node) {
        Element element = elementOf(node);
        if (config.getClassToImageMap() != null && element != null) {
            // The first class with a mapping wins, and it takes precedence even over an
            // attribute's own value.
            for (String cssClass : element.getAttribute("class").trim().split("\\s+")) {
                String image = config.getClassToImageMap().get(cssClass);
                if (image != null) return image;
            }
        }
        // Attribute and text nodes give their trimmed value, never markup.
        if (node.getNodeType() == Node.ATTRIBUTE_NODE || node.getNodeType() == Node.TEXT_NODE) {
            return node.getNodeValue().trim();
        }
        if (config.isReturnXML() || config.getType() == DataType.Type.HTML) {
            return nodeSerializer.serialize(node);
        }
        return nodeSerializer.getText(node, false);
    }

    /**
     * The title attribute of the element, else its visible text.
     */
    private static String titleOf(Node node) {
        Element element = elementOf(node);
        if (element != null && !element.getAttribute("title").isEmpty()) {
            return element.getAttribute("title");
        }
        return element != null ? nodeSerializer.getText(element, false) : node.getNodeValue().trim();
    }

    /**
     * The element itself, the owner of an attribute or the parent of a text node.
     */
    private static Element elementOf(Node node) {
        if (node instanceof Attr) return ((Attr) node).getOwnerElement();
        if (node.getNodeType() == Node.ELEMENT_NODE) return (Element) node;
        Node parent = node.getParentNode();
        // A node whose parent is not an element has no element.
        return parent != null && parent.getNodeType() == Node.ELEMENT_NODE ? (Element) parent : null;
    }

    /**
     * Cuts the text by the regexp (group 1, or the replacement), converts it and adds the value
     * unless nothing is left.
     */
    private void addValue(List<Value> values, String text, String title, Node node, ScraperPipelineData data, CpuBudget budget) {
        if (regexp != null) {
            List<String> matches = MatchFinder.findAllMatches(text, regexp, config.getRegexpReplacement(), budget,
                    config.isReturnXML() || config.getType() == DataType.Type.HTML);
            // Only the first match counts; null means no match and drops the value.
            text = matches == null ? null : matches.get(0);
        }
        // A value that is blank after the regexp is dropped.
        if (text == null || text.trim().isEmpty()) return;
        text = text.trim();

        Object value = convert(text, data);
        // A failed conversion drops the value, so a stage with a single value then behaves as if
        // nothing was found.
        if (value == null) return;

        Value v = new Value();
        v.value = value;
        v.source = text;
        v.title = title;
        Element element = node == null ? null : elementOf(node);
        if (config.getType() == DataType.Type.URL) {
            // A URL's link text comes from its element, else from the value text itself.
            v.text = element != null ? nodeSerializer.getText(element, false) : text;
        } else if (config.getType() == DataType.Type.IMAGE) {
            v.alt = element != null ? element.getAttribute("alt") : "";
        } else if (config.getType() == DataType.Type.CURRENCY) {
            Matcher m = currencyPattern.matcher(text);
            v.currency = m.find() ? m.group() : null;
        }
        values.add(v);
    }

    /**
     * The text as a value of the stage's type: URLs resolved against the page URL; dates parsed with
     * the format, locale and time zone; numbers of a locale parsed in its notation.
     */
    private Object convert(String text, ScraperPipelineData data) {
        DataType.Type type = config.getType();
        // Tags may use '_': "de_DE" becomes "de-DE".
        Locale locale = config.getLocale() == null ? null : Locale.forLanguageTag(config.getLocale().replace('_', '-'));
        switch (type) {
            case URL:
            case IMAGE:
                // Without a base URL, or when resolving fails, the text is kept unresolved.
                if (data.getBaseUrl() == null) return text;
                try {
                    return UrlResolver.resolve(data.getBaseUrl().toString(), text);
                } catch (MalformedURLException e) {
                    return text;
                }
            case DATE:
                // A date without a format always fails to convert, so the value is dropped.
                if (config.getFormat() == null) return null;
                SimpleDateFormat format = locale == null ? new SimpleDateFormat(config.getFormat()) : new SimpleDateFormat(config.getFormat(), locale);
                // Defaults to UTC; an unknown zone ID gives GMT.
                format.setTimeZone(TimeZone.getTimeZone(config.getTimeZone() == null ? "UTC" : config.getTimeZone()));
                try {
                    // parse accepts a leading prefix, so trailing text is ignored.
                    return format.parse(text);
                } catch (ParseException e) {
                    return null;
                }
            case INT:
            case DOUBLE:
            case FLOAT:
            case CURRENCY:
                if (locale != null) {
                    // Everything but digits, '.', ',' and '-' is stripped before parsing a prefix
                    // in the locale's notation: for de-DE, "1.234,5 €" becomes 1234.5. INT
                    // truncates, so "12,7" becomes 12.
                    Number number = NumberFormat.getInstance(locale).parse(text.replaceAll("[^\\d.,\\-]", ""), new ParsePosition(0));
                    if (number == null) return null;
                    return type == DataType.Type.INT ? (Object) number.intValue() : (Object) number.doubleValue();
                }
                // Without a locale, only CURRENCY is stripped of other characters; the other
                // number types go to TypeConverter unchanged.
                if (type == DataType.Type.CURRENCY) text = text.replaceAll("[^\\d.,\\-]", "");
                return TypeConverter.convert(type, text, config.getFormat());
            case STRING:
            case HTML:
                return text;
            default:
                return TypeConverter.convert(type, text, config.getFormat());
        }
    }
}
