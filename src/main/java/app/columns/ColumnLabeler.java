/*
 * Gives each extracted column a context name, changing the list in place. Class names found in the
 * column xpaths that belong to exactly one column are shortened to their first distinguishing
 * words and added as uppercase names. A constant plain-text column that stands alone with the next
 * column under their common ancestor becomes that column's "label:" tag and is then removed. Each
 * remaining column then gets a context built from a label or uppercase name plus a type suffix, or
 * a per-type numbered name when it has neither.
 */
package app.columns;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.util.PathUtils;
import extract.RowResults;

public class ColumnLabeler {
	private static final Logger LOG = LoggerFactory.getLogger(ColumnLabeler.class);
	private static String CLASS_REGEX = "contains\\(concat\\(\\' \\',normalize-space\\(@class\\),\\' \\'\\),\\' ([^ ]*) \\'\\)";
	private static Pattern CLASS_PATTERN = Pattern.compile(CLASS_REGEX);

	public static void labelColumns(List<RowResults> columns) {
		for(RowResults column:columns) {
			column.getColumnNames();
		}
		// see if common class names label classes, e.g. contains like 'model name'
		LinkedHashMap<String, Integer> cols = new LinkedHashMap<String, Integer>();
		for(int i=0; i<columns.size(); i++) {
			RowResults col = columns.get(i);
			String xpath = col.label;
			recordClassIndex(xpath, i, cols);
		}
		Iterator<Map.Entry<String, Integer>> iter = cols.entrySet().iterator();
		LOG.debug(""+cols);
		while(iter.hasNext()) {
			// Drops class names that recordClassIndex marked -1 because they occur in more than
			// one column, so only class names unique to one column remain.
			if(iter.next().getValue() < 0) {
				iter.remove();
			}
		}
		LinkedHashMap<String, Integer> counts = new LinkedHashMap<String, Integer>();
		// Counts every leading word prefix of each class name, split on spaces in its toWords
		// form. For "product title" and "product price", "product" counts 2 while each full name
		// counts 1.
		for(String col: cols.keySet()) {
			col = ColumnAnalyzer.toWords(col);
			col += " ";
			int i = col.indexOf(" ");
			while(i >= 0) {
				String substring = col.substring(0, i);
				Integer count = counts.get(substring);
				if(count == null) count = 0;
				counts.put(substring, count+1);
				i = col.indexOf(" ", i+1);
			}
		}
		for(Map.Entry<String, Integer> col: cols.entrySet()) {
			String value = col.getKey();
			int index = col.getValue();
			// The trailing space lets the last word end in a space too, so every prefix, including
			// the whole string, is looked up in counts.
			value = ColumnAnalyzer.toWords(value)+" ";
			int i = value.indexOf(" ");
			int lastSpace = -1;
			while(i >= 0) {
				String substring = value.substring(0, i);
				LOG.debug(substring+"=>"+counts.get(substring));
				// The first prefix seen once decides the name: it runs from just after the shared
				// prefix to the end. For "product title", "product" counts 2 and sets lastSpace=7,
				// then "product title" counts 1, so match = "title" and the column gets "TITLE".
				if(counts.get(substring) <= 1) {
					String match = value.substring(lastSpace+1, value.length()-1);
					columns.get(index).getColumnNames().add(match.toUpperCase().replace(" ", "_"));
					break;
				}
				lastSpace = i;
				i = value.indexOf(" ", i+1);
			}
		}
		// Stops one column short because each candidate label column is paired with the column
		// right after it.
		for(int i=0; i<columns.size()-1; i++) {
			RowResults col = columns.get(i);
			Set<String> tags = col.getColumnNames();
			if(!tags.contains("list") && tags.contains("constant") && tags.contains("plain")) {
				String label = col.spec.getLabel();
				label = label == null ? "" : ColumnAnalyzer.toWords(label).replace(' ', '_');
				if(label.length() == 0) {
					continue;
				}
				RowResults next = columns.get(i+1);
				Set<String> nextColTags = next.getColumnNames();
				if(!tags.contains("list") && nextColTags.contains("constant") && !label.endsWith(":")) {
					continue;
				}
				boolean onlyChild = true;
				String ancestor = PathUtils.commonPath(col.label, next.label);
				
				LOG.debug("ancestor=["+ancestor+"]");
				// Keeps the pair only if no other column under their common ancestor shares a
				// longer path prefix with either of them. A deeper shared prefix means a third
				// column is nested as closely, so the constant text is not a label for the next
				// column alone.
				for(int j=0; onlyChild && j<columns.size(); j++) {
					if(j==i || j==(i+1)) {
						continue;
					}
					RowResults other = columns.get(j);
					String xpath = other.label+"/";
					if(xpath.startsWith(ancestor+"/")) {
						LOG.debug("startswith=["+ancestor+"]");
						String 
						prefixI = PathUtils.commonPath(col.label, columns.get(j).label);		
						String prefixNext = PathUtils.commonPath(next.label, columns.get(j).label);
						if(prefixI.length() > ancestor.length() || prefixNext.length() > ancestor.length()) {
							onlyChild = false;							
						}
					}
				}
				if(onlyChild) {
					next.getColumnNames().add("label:"+label.toUpperCase());
					col.getColumnNames().add("_HIDE_");
				}
			}
		}
		LOG.debug(""+columns);
		for(int i=0; i<columns.size(); i++) {
			RowResults col = columns.get(i);
			if(!col.getColumnNames().contains("_HIDE_")) 
				continue;
			LOG.debug("REMOVING: "+col.getColumnNames());
			LOG.debug("REMOVING: "+col.label);
			// Decrementing i after removal keeps the loop on the element that shifted into this
			// index.
			columns.remove(i--);
		}
		int imageColumns = 0, priceColumns = 0, dateColumns = 0, numberColumns = 0, textColumns = 0, linkColumns = 0, htmlColumns = 0, listColumns = 0, imageLinkColumns = 0;
	    // label unnamed columns
		for(int i=0; i < columns.size(); i++) {
			RowResults col = columns.get(i);
			col.context = "";
			boolean isList = col.getColumnNames().contains("list");
			// The first name that is a "label:" tag or starts with an uppercase letter wins, since
			// the names added above are uppercase. The type suffix then follows the priority img,
			// link, price, date, number, plain, html. For example, "label:COLOR" on a plain column
			// gives "COLOR_TEXT".
			for(String name: col.getColumnNames()) {
				if(name.startsWith("label:") || (name.length()>0 && Character.isUpperCase(name.charAt(0)))) {
					col.context = name.startsWith("label:") ? name.substring(6) : name;
					if(col.getColumnNames().contains("img")) {
						col.context += "_IMAGE";				
					} else if(col.getColumnNames().contains("link")) {
						if(col.getColumnNames().contains("hasImg")) {						
							col.context += "_IMAGE";
						}
						col.context += "_LINK";
					} else if(col.getColumnNames().contains("price")) {
						col.context += "_PRICE";
					} else if(col.getColumnNames().contains("date")) {
						col.context += "_DATE";
					} else if(col.getColumnNames().contains("number")) {
						col.context += "_NUMBER";						
					} else if(col.getColumnNames().contains("plain")) {
						col.context += "_TEXT";
					} else {
						col.context += "_HTML";
					}
					if(isList) {
						col.context += "_LIST";
					}
					break;
				}
			}
			// Unnamed columns get a counter per type, so two unnamed plain columns become TEXT_1
			// and TEXT_2. List columns skip the type counter and get a shared list counter
			// instead, for example "IMAGE_" + "LIST_1" = "IMAGE_LIST_1".
			if(col.context.length() == 0) {
				if(col.getColumnNames().contains("img")) {
					col.context = "IMAGE_"+(isList ? "" : ++imageColumns);
				} else if(col.getColumnNames().contains("link")) {
					if(col.getColumnNames().contains("hasImg") && !col.getColumnNames().contains("html")) {
						col.context = "IMAGE_LINK_"+(isList ? "" : ++imageLinkColumns);
					} else {
						col.context = "LINK_"+(isList ? "" : ++linkColumns);
					}
				} else if(col.getColumnNames().contains("price")) {
					col.context = "PRICE_"+(isList ? "" : ++priceColumns);
				} else if(col.getColumnNames().contains("date")) {
					col.context = "DATE_"+(isList ? "" : ++dateColumns);
				} else if(col.getColumnNames().contains("number")) {
					col.context = "NUMBER_"+(isList ? "" : ++numberColumns);					
				} else if(col.getColumnNames().contains("plain")) {
					col.context = "TEXT_"+(isList ? "" : ++textColumns);
				} else {
					col.context = "HTML_"+(isList ? "" : ++htmlColumns);
				}
				if(isList) {
					col.context += "LIST_"+(++listColumns);
				}
			}
		}
	}
	
	/**
	 * Maps each class name to the index of the column using it. A name met again in a different
	 * column becomes -1 and stays -1, while repeats within the same column keep the index.
	 */
	private static void recordClassIndex(String xpath, int i,	LinkedHashMap<String, Integer> cols) {
		Matcher m = CLASS_PATTERN.matcher(xpath);
		while(m.find()) {
			String col = m.group(1);
			if(!cols.containsKey(col)) {
				cols.put(col, i);
			} else {
				Integer xcol = cols.get(col);
				if(xcol >= 0 && xcol != i) {
					cols.put(col, -1);
				}
			}
		}	
	}
	
}
