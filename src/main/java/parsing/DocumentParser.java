/*
 * Parses lenient HTML into a W3C Document backed by a Saxon tree. TagSoup produces SAX events, and
 * a private filter strips namespaces, lowercases names, inserts implied tbody elements and
 * optionally drops noscript content. An optional caller filter then sees those events, and a Saxon
 * building handler receives them. detectCharset separately picks a charset for a response, from
 * its headers, a meta tag or a fixed default.
 */
package parsing;

import com.alnotix.glade.downloader.data.ResponseSupplier;
import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.s9api.BuildingContentHandler;
import net.sf.saxon.s9api.SaxonApiException;
import org.ccil.cowan.tagsoup.Parser;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;
import xpath.XPathEvaluator;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lenient HTML parsing: TagSoup SAX events, an optional {@link XMLFilter}, then a Saxon tree
 * returned as a W3C {@link Document}. Element and attribute names are lower case and in no
 * namespace.
 */
public class DocumentParser {

    /**
     * Captures the token after "charset=", optionally quoted; for example, 'text/html;
     * charset="UTF-8"' yields UTF-8.
     */
    private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern META = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Charset DEFAULT_CHARSET = StandardCharsets.ISO_8859_1;

    public static Document parse(String html, boolean scriptingDisabled) {
        return parse(html, scriptingDisabled, null);
    }

    public static Document parse(String html, boolean scriptingDisabled, XMLFilter filter) {
        return parse(new InputSource(new StringReader(html)), scriptingDisabled, filter);
    }

    /**
     * @param scriptingDisabled true parses the content of {@code <noscript>} as markup, as a
     *                          browser without scripts shows it; false drops it
     */
    public static Document parse(InputSource input, boolean scriptingDisabled, XMLFilter filter) {
        try {
            return build(input, scriptingDisabled, filter);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (SAXException | SaxonApiException e) {
            // SAX and Saxon failures become IllegalStateException and I/O failures
            // UncheckedIOException, so callers handle no checked exceptions.
            throw new IllegalStateException("Cannot parse: " + e.getMessage(), e);
        }
    }

    private static Document build(InputSource input, boolean scriptingDisabled, XMLFilter filter) throws IOException, SAXException, SaxonApiException {
        Parser tagsoup = new Parser();
        // With namespace reporting on, startElement receives local names, which NoNamespaceFilter
        // lowercases and emits in no namespace.
        tagsoup.setFeature(Parser.namespacesFeature, true);
        tagsoup.setFeature(Parser.namespacePrefixesFeature, false);
        tagsoup.setFeature(Parser.defaultAttributesFeature, false);
        tagsoup.setFeature(Parser.translateColonsFeature, true);
        // The caller's filter sits after NoNamespaceFilter, so it sees lowercased, namespace-free
        // names and any implied tbody.
        XMLReader reader = new NoNamespaceFilter(tagsoup, scriptingDisabled);
        if (filter != null) {
            filter.setParent(reader);
            reader = filter;
        }
        BuildingContentHandler builder = XPathEvaluator.PROCESSOR.newDocumentBuilder().newBuildingContentHandler();
        reader.setContentHandler(builder);
        reader.parse(input);
        return (Document) NodeOverNodeInfo.wrap(builder.getDocumentNode().getUnderlyingNode());
    }

    /**
     * The charset of a response: from the Content-Type header, else from a {@code <meta>} tag in
     * the body (read from a stream of its own), else ISO-8859-1.
     */
    public static Charset detectCharset(ResponseSupplier response, List<HeaderPair> headers) {
        if (headers != null) {
            for (HeaderPair header : headers) {
                // The first Content-Type whose value names a charset Java supports wins; later
                // headers are not read.
                if (header.getName() != null && header.getName().equalsIgnoreCase("Content-Type") && header.getValue() != null) {
                    Charset charset = charsetOf(header.getValue());
                    if (charset != null)
                        return charset;
                }
            }
        }
        byte[] head;
        try (InputStream in = response.get()) {
            // Only the first 8192 bytes of a fresh stream are read, so a meta tag placed later is
            // not found; the stream is closed here.
            head = in.readNBytes(8192);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // ISO-8859-1 maps each byte to one char, so the meta markup reads intact under any
        // ASCII-compatible encoding.
        Matcher meta = META.matcher(new String(head, StandardCharsets.ISO_8859_1));
        while (meta.find()) {
            Charset charset = charsetOf(meta.group());
            if (charset != null)
                return charset;
        }
        return DEFAULT_CHARSET;
    }

    private static Charset charsetOf(String text) {
        Matcher m = CHARSET.matcher(text);
        // A missing parameter or an unknown or illegal name gives null rather than an exception,
        // so the caller moves on to the next source.
        if (!m.find())
            return null;
        try {
            return Charset.forName(m.group(1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Takes elements and attributes out of TagSoup's XHTML namespace; puts rows written directly
     * in a table into a tbody, as browsers do (recorded XPaths name it); drops noscript content
     * when scripting is on.
     */
    private static final class NoNamespaceFilter extends XMLFilterImpl {
        /**
         * Pushed on the open stack for an inserted tbody; the trailing space keeps it from
         * matching a real tbody name.
         */
        private static final String IMPLIED_TBODY = "tbody ";
        private final boolean scriptingDisabled;
        /**
         * Zero outside dropped noscript content, otherwise one plus the depth of elements open
         * inside it.
         */
        private int noscriptDepth;
        /**
         * Open element names as emitted, innermost on top, so endElement closes each element with
         * the name it opened.
         */
        private final Deque<String> open = new ArrayDeque<>();

        NoNamespaceFilter(XMLReader parent, boolean scriptingDisabled) {
            super(parent);
            this.scriptingDisabled = scriptingDisabled;
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) {
        }

        @Override
        public void endPrefixMapping(String prefix) {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            String name = localName.toLowerCase(Locale.ROOT);
            // Inside dropped noscript content, start tags only deepen the count.
            if (noscriptDepth > 0) {
                noscriptDepth++;
                return;
            }
            AttributesImpl plain = new AttributesImpl();
            for (int i = 0; i < atts.getLength(); i++) {
                String attName = atts.getLocalName(i);
                // Falls back to the qualified name when there is no local name; prefixed names and
                // xmlns declarations are dropped.
                if (attName.isEmpty())
                    attName = atts.getQName(i);
                if (attName.isEmpty() || attName.indexOf(':') >= 0 || attName.startsWith("xmlns"))
                    continue;
                attName = attName.toLowerCase(Locale.ROOT);
                // Attributes differing only in case keep the first occurrence, so ID and id give
                // the first value.
                if (plain.getIndex(attName) >= 0)
                    continue;
                plain.addAttribute("", attName, attName, "CDATA", atts.getValue(i));
            }
            // An implied tbody stays open only across consecutive tr elements. For example, table,
            // tr, tr, caption gives a table with a tbody holding both rows, then the caption.
            if (IMPLIED_TBODY.equals(open.peek()) && !name.equals("tr")) {
                open.pop();
                super.endElement("", "tbody", "tbody");
            }
            if ("table".equals(open.peek()) && name.equals("tr")) {
                open.push(IMPLIED_TBODY);
                super.startElement("", "tbody", "tbody", new AttributesImpl());
            }
            open.push(name);
            super.startElement("", name, name, plain);
            // The noscript element itself is kept and only its content dropped; the count starts
            // at one so its own end tag resets it.
            if (!scriptingDisabled && name.equals("noscript"))
                noscriptDepth = 1;
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (noscriptDepth > 1) {
                noscriptDepth--;
                return;
            }
            // Reaching here at depth one means the noscript's own end tag, so emission resumes.
            noscriptDepth = 0;
            // A tbody still open when its table ends is closed first, keeping start and end events
            // balanced.
            if (IMPLIED_TBODY.equals(open.peek())) {
                open.pop();
                super.endElement("", "tbody", "tbody");
            }
            String name = open.pop();
            super.endElement("", name, name);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (noscriptDepth == 0)
                super.characters(ch, start, length);
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            if (noscriptDepth == 0)
                super.ignorableWhitespace(ch, start, length);
        }

        /**
         * Processing instructions are dropped so none reach the tree.
         */
        @Override
        public void processingInstruction(String target, String data) {
        }
    }
}
