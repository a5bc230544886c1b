/*
 * Derives a tag set for one extracted column from its values. buildTags records the value kind
 * (price, date, number, hasPrice), HTML, link variants, images, plain text, constant values turned
 * into "label:" tags, and coverage relative to the row count. The constructor chooses list or
 * scalar values, then adds "_HIDE_" for tag combinations treated as uninformative and "flag" for
 * constant values with gaps. toDataType turns the type words that ColumnLabeler appends to context
 * names into a data Type.
 */
package app.columns;

import com.syvifen.scraper.data.DataType.Type;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import extract.RowResults;

public class ColumnTags {
	public static final Logger LOG = LoggerFactory.getLogger(ColumnTags.class);
  /**
   * Insertion-ordered, so getLabel returns the first "label:" tag added: a link-text label comes
   * before a constant-value label.
   */
  public Set<String> tags;

  final String getLabel() {
    for(String tag: tags) {
    	if(!tag.startsWith("label:"))
    		continue;    		
    	return tag.substring("label:".length());
    }
    return null;
  }
  
  public ColumnTags(RowResults column, String pageUrl, int rows) {
		LOG.debug("createTagsFor c "+column.label);
		List<String> values;
		Set<String> tags;
		// In the list branch, "list" is added after buildTags, so it is always present for list
		// columns.
		if(ColumnAnalyzer.isListColumn(column)) {
			values = ColumnAnalyzer.getListValues(column);
			tags = buildTags(column, values, pageUrl, rows);
		    tags.add("list");
		} else {
			values = ColumnAnalyzer.getValues(column);
			LOG.debug("values="+values);
			tags = buildTags(column, values, pageUrl, rows);
		}		
		if(tags.contains("constantLinkText") && tags.contains("javascriptLink")) {
			tags.add("_HIDE_"); // don't care
		}

		if(tags.contains("full") && tags.contains("constant")) {
			tags.add("_HIDE_"); // don't care!
		}
		if(tags.contains("constant") && tags.contains("gaps")) {
			tags.add("flag");
		}					
		LOG.debug("createTagsFor return "+tags);
		this.tags = tags;		
	}

	private static Set<String> buildTags(RowResults column, List<String> values, String pageUrl, final int rows) {
		Set<String> tags = new LinkedHashSet<String>();
		String constantValue = null;
		// With no values, no tags at all are produced, not even a coverage tag.
		if(values.size() > 0) {
			if(ColumnAnalyzer.arePrices(values)) {
				tags.add("price");
			} else if(ColumnAnalyzer.areDates(values)) {
				tags.add("date");
			} else if(ColumnAnalyzer.areNumbers(values)) {
				tags.add("number");
			} else if(ColumnAnalyzer.hasPrices(values)) {
				tags.add("hasPrice");
			} else constantValue =ColumnAnalyzer.constantValue(values);
			if(ColumnAnalyzer.containsHtml(values)) {
				tags.add("html");
			}
			if(ColumnAnalyzer.areLinks(values)) {
				tags.add("link");
				String text = ColumnAnalyzer.constantLinkText(values);				
				if(text != null) {
					if(values.size() > 1) {
						tags.add("constantLinkText");
					}
					if(values.size() > 1 && !text.matches("\\d") && text.length() < 20) {
						tags.add("label:"+ColumnAnalyzer.toLabel(text));
					}
				}
				String href = ColumnAnalyzer.constantLinkHref(values);
				if(href != null)  {
					// A link target that is empty, a single character, or the page URL (optionally
					// with "#" or "/#") is treated as a script link and demoted to plain text. An
					// identical real href across several values is demoted the same way.
					if(href.length() <= 1 || href.equals(pageUrl) || href.equals(pageUrl+"#") || href.equals(pageUrl+"/#")) {
						tags.add("javascriptLink");
						tags.remove("link");
						tags.add("plain");
					} else if(values.size() > 1) {
						tags.add("constantLinkHrefs");
						tags.remove("link");	
						tags.add("plain");
					}
				}
				if(ColumnAnalyzer.hasJavascriptLinks(values)) {
					tags.add("javascriptLink");
					tags.remove("link");
					tags.add("plain");					
				}
			} else {
				if(ColumnAnalyzer.areImages(values)) {
					tags.add("img");
					tags.remove("html");
				} else if(ColumnAnalyzer.areImageLists(values)) {
					tags.add("img");
					tags.add("list");
					tags.remove("html");
				} else if(ColumnAnalyzer.arePlainText(values)) {
					tags.add("plain");
					tags.remove("html");
				}
				if(ColumnAnalyzer.findDynamicImage(column) != null) {
					tags.add("hasAnyDynamicImg");
					tags.add("hasAnyImg");
				}
				
				if(ColumnAnalyzer.hasAnyImage(values)) {
					tags.add("hasAnyImg");
				}
				if(ColumnAnalyzer.hasAnyLink(values)) {
					tags.add("hasAnyLink");
				}
			}
			if(tags.contains("link") && ColumnAnalyzer.linksHaveImages(values)) {
				tags.add("hasImg");
			}
			if(constantValue != null) {
				if(values.size() > 1) {
					tags.add("constant");
				}
				// A constant becomes a label only when it repeats across more than one value,
				// contains no digits and is shorter than 20 characters.
				if(values.size() > 1 && !constantValue.matches(".*\\d+.*") && constantValue.length() < 20) {
					tags.add("label:"+ColumnAnalyzer.toLabel(constantValue));
				}
			}
			// Coverage uses integer division. With rows=30: 1 value gives "single", 30 gives
			// "full", up to 9 gives "rare", and 10 to 29 gives "gaps". "single" is checked first,
			// so it wins even when rows is 1.
			if(values.size() == 1) {
				tags.add("single");
			} else if(values.size() == rows) {
				tags.add("full");
			} else if(values.size() < rows/3) {
				tags.add("rare");
			} else {
				tags.add("gaps");
			}
			if(tags.contains("constant") && ColumnAnalyzer.hasCurrency(values)) {
				tags.add("currency");
			}
		}
		return tags;
	}

	public final boolean hasDataTags() {
		return tags.contains("img") || tags.contains("price") || tags.contains("number") || tags.contains("date") || tags.contains("link");		
	}

	/**
	 * A negative index or an unknown word maps to STRING. "LIST" takes the type of the preceding
	 * word, so {"PRICE","LIST"} at index 1 gives CURRENCY, and a "LIST" at index 0 falls back to
	 * STRING.
	 */
	public static Type toDataType(String[] types, int i) {
		if(i < 0)
			return Type.STRING;
		Type result = null;
		switch(types[i]) {
			case "LINK": result = Type.URL; break;
			case "DATE": result = Type.DATE; break;
			case "HTML": result = Type.STRING; break;
			case "TEXT": result = Type.STRING; break;
			case "NUMBER": result = Type.DOUBLE; break;
			case "IMAGE": result = Type.IMAGE; break;
			case "PRICE": result = Type.CURRENCY; break;
			case "LIST": result = ColumnTags.toDataType(types, i-1);	
		}
		if(result == null) {
			result = Type.STRING; 
		}
		return result;
	}
}
