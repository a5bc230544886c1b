/*
 * Rewrites an HTML-like SAX stream so that each cell spanning several columns or rows is followed
 * by hidden copies at every position it covers. A stack of Table positions tracks the row and cell
 * of each open table, innermost first. When a td or th has a colspan or rowspan above one, a
 * Duplicator records the rectangle it covers, and bufferEvent captures every event at that origin
 * cell. Whenever the position reaches a covered cell (at a tr start, after a cell ends or as a row
 * closes), replayEvents feeds the captured events back through this filter, so replays nest and
 * advance the position themselves.
 */
package table.normalizer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TableNormalizerXMLFilter extends XMLFilterImpl {
	private AtomicInteger tableCounter = new AtomicInteger();
	private LinkedList<Table> tables = new LinkedList<>();
	/**
	 * Set while buffered events are fed back, so replayed cells are not checked again for span
	 * attributes.
	 */
	private boolean replaying;

	@Override
	@SneakyThrows
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		var modifiedAtts = attributes;
		if (!replaying && ("td".equals(localName) || "th".equals(localName))) {
			modifiedAtts = spanAttributes(attributes);
		} else if ("table".equals(localName)) {
			tables.push(new Table(tableCounter.incrementAndGet()));
			log.trace("Pushing to {} deep", tables.size());
		}

		// Buffered before being passed on so the spanning cell's own start tag is captured;
		// downstream receives the original attributes, spans included, while replays emit the
		// stored modifiedAtts.
		bufferEvent(new StartElement(uri, localName, qName, modifiedAtts, attributes));
		super.startElement(uri, localName, qName, attributes);
		
		// A row whose first cell is covered by a rowspan from above gets its hidden copy before
		// any real cell.
		if ("tr".equals(localName)) {
			replayEvents();
		}
	}

	/**
	 * Strips colspan and rowspan, adds a display: none style and a marker attribute, and registers
	 * a Duplicator for the covered rectangle. Cells with no span, or covered by an earlier span,
	 * keep their attributes. Values that fail to parse leave the span at 1, and zero or negative
	 * values are raised to 1.
	 */
	private Attributes spanAttributes(Attributes attributes) {
		if (findDuplicator() != null) {
			// this cell is covered by an earlier span. Don't do anything.
			return attributes;
		}

		int colspan = 1, rowspan = 1;
		AttributesImpl impl = new AttributesImpl();
		for (int i = 0; i < attributes.getLength(); i++) {
			if (attributes.getLocalName(i).equals("colspan")) {
				try {
					colspan = Math.max(1, Integer.parseInt(attributes.getValue(i)));
				} catch (NumberFormatException e) {
					// ignore
				}
			} else if (attributes.getLocalName(i).equals("rowspan")) {
				try {
					rowspan = Math.max(1, Integer.parseInt(attributes.getValue(i)));
				} catch (NumberFormatException e) {
					// ignore
				}
			} else {
				impl.addAttribute(attributes.getURI(i), attributes.getLocalName(i), attributes.getQName(i),
						attributes.getType(i), attributes.getValue(i));
			}
		}
		if (colspan == 1 && rowspan == 1) {
			return attributes;
		}

		Table tbl = currentTable();
		if (tbl.duplicators == null) {
			tbl.duplicators = new ArrayList<>();
		}
		// Example: colspan 2 and rowspan 2 at cell 0, row 0 cover cells 0 to 1 of rows 0 to 1,
		// since the end bounds are exclusive.
		tbl.duplicators.add(new Duplicator(tbl, tbl.cell, tbl.cell + colspan, tbl.row, tbl.row + rowspan));

		log.debug("Span of {},{} at {},{}", colspan, rowspan, tbl.cell, tbl.row);
		impl.addAttribute("", "style", "style", "CDATA", "display: none;");
		impl.addAttribute("", "io-table-normalizer", "io-table-normalizer", "CDATA", "");
		return impl;
	}

	private Table currentTable() {
		return tables.peek();
	}

	@Override
	@SneakyThrows
	public void endElement(String uri, String localName, String qName) {
		// Before the row closes, the position moves one further and any span covering it is
		// replayed.
		if ("tr".equals(localName)) {
			Table t = currentTable();
			t.cell++;
			replayEvents();
		}
		super.endElement(uri, localName, qName);

		// Buffered before the position moves, because buffering matches on the origin position, so
		// the captured events include the cell's end tag.
		bufferEvent(new EndElement(uri, localName, qName));

		Table tbl = currentTable();
		// An end tag outside any table has no position to update.
		if (tbl == null)
			return;

		if ("td".equals(localName) || "th".equals(localName)) {
			// Continuing the example: the spanning cell ends and cell becomes 1, which is covered,
			// so the copy is replayed; the copy's end tag moves the position to 2, which nothing
			// covers.
			tbl.cell++;
			replayEvents();
		} else if ("tr".equals(localName)) {
			tbl.row++;
			tbl.cell = 0;
			if (log.isTraceEnabled())
				log.trace("cell,row now {},{}", currentTable().cell, currentTable().row);

			// Drops spans whose last row now lies behind the position.
			if (tbl.duplicators != null) {
				for (var iterator = tbl.duplicators.iterator(); iterator.hasNext(); ) {
					var dup = iterator.next();
					if (dup.toRow <= tbl.row)
						iterator.remove();
				}
			}
		} else if ("table".equals(localName)) {
			tables.pop();
			log.trace("Popping to {} deep", tables.size());
		}
	}

	/**
	 * Replayed end tags re-enter endElement, so the position advances and further covered cells
	 * replay recursively. Inside a nested table opened by the replay, currentTable differs from
	 * dup.table, and the original attributes are used.
	 */
	private void replayEvents() {
		var tbl = currentTable();
		log.debug("Looking for duplicator for {},{}", tbl.cell, tbl.row);
		var dup = findDuplicator();
		if (dup == null)
			return;

		log.debug("Found, and preparing to replay");

		if (log.isTraceEnabled())
			log.trace("cell,row now {},{}", currentTable().cell, currentTable().row);

		replaying = true;
		for (int i = 0; i < dup.events.size(); i++) {
			var evt = dup.events.get(i);
			if (evt instanceof Text) {
				var evt2 = (Text) evt;
				characters(evt2.ch, evt2.start, evt2.length);
			} else if (evt instanceof StartElement) {
				var evt2 = (StartElement) evt;
				if (dup.table != currentTable())
					startElement(evt2.uri, evt2.localName, evt2.qName, evt2.atts);
				else
					startElement(evt2.uri, evt2.localName, evt2.qName, evt2.modifiedAtts);
			} else if (evt instanceof EndElement) {
				var evt2 = (EndElement) evt;
				endElement(evt2.uri, evt2.localName, evt2.qName);
			}
		}
		replaying = false;

		if (log.isTraceEnabled())
			log.trace("cell,row now {},{}", currentTable().cell, currentTable().row);

		log.debug("Cell,row now {},{}", tbl.cell, tbl.row);
	}

	/**
	 * Matches a span whose rectangle contains the current position, excluding its origin, which
	 * holds the real spanning cell.
	 */
	private Duplicator findDuplicator() {
		var tbl = currentTable();
		if ((tbl.duplicators == null))
			return null;
		for (var dup : tbl.duplicators) {
			// a span covering the current cell, other than the cell it started in
			if (!(dup.fromCol == dup.table.cell && dup.fromRow == dup.table.row)
					&& (dup.fromRow <= dup.table.row && dup.table.row < dup.toRow && dup.fromCol <= dup.table.cell
							&& dup.table.cell < dup.toCol)) {
				return dup;
			}
		}
		return null;
	}

	@Override
	@SneakyThrows
	public void characters(char[] ch, int start, int length) {
		// Copied because SAX parsers may reuse the array after the call.
		bufferEvent(new Text(java.util.Arrays.copyOfRange(ch, start, start + length), 0, length));
		super.characters(ch, start, length);
	}

	/**
	 * Checks every open table, so the content of a nested table inside a spanning cell is also
	 * captured by the outer span.
	 */
	private void bufferEvent(Object evt) {
		for (var tbl : tables) {
			var dup = tbl.duplicators == null ? null : tbl.duplicators.stream().filter(
					d -> d.fromRow == d.table.row && d.fromCol == d.table.cell
			).findFirst().orElse(null);
			if (dup != null) {
				if (log.isTraceEnabled()) {
					log.trace("Buffering for {},{}", currentTable().cell, currentTable().row);
				}
				dup.events.add(evt);
			}
		}
	}

	@Value
	static class Text {
		char[] 	ch;
		int     start;
		int     length;
	}

	@Value
	static class StartElement {
		String 			uri;
		String 			localName;
		String			qName;
		Attributes 		modifiedAtts;
		Attributes 		atts;
	}

	@Value
	static class EndElement {
		String 			uri;
		String 			localName;
		String			qName;
	}

	@RequiredArgsConstructor
	@EqualsAndHashCode
	static class Table {
		/**
		 * Numbers tables in the order they open, shown by toString.
		 */
		private final int number;

		@Override
		public String toString() {
			return "Table@" + number;
		}

		/**
		 * Zero-based position of the next cell, reset to 0 when a row ends.
		 */
		int row;
		int cell;
		/**
		 * Created on the first span in this table.
		 */
		List<Duplicator> duplicators;
		private Set<String> names = new HashSet<>();
	}

	@Value
	static class Duplicator {
		Table table;
		int fromCol, toCol, fromRow, toRow;
		/**
		 * Events captured at the origin cell, in arrival order, which are replayed at each covered
		 * cell.
		 */
		List<Object> events = new ArrayList<>();
	}
}
