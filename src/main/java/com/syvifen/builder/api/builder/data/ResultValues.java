/*
 * Holds one result's display values; setSource, setTitle and setAlt fall back to other fields on
 * null or empty input, so value should be set before source, and source before title.
 */
package com.syvifen.builder.api.builder.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Data;

@Data
public class ResultValues {

	private Object value;
	private Object title;
	private Object alt;
	private Object source;
	private Object text;
	private Object currency;
	

	private static Object chooseNonEmpty(Object a, Object b) {
		return (a == null || a.toString().equals("")) ? b : a;
	}

	public void setSource(Object source) {
		this.source = chooseNonEmpty(source, getValue());
	}

	public void setTitle(Object title) {
		this.title = chooseNonEmpty(title, getSource());
	}

	/**
	 * Empty text becomes "[no text]". If value is a Collection, it becomes a list with one "[no
	 * text]" per element, so a three-item value gives three entries.
	 */
	public void setText(Object text) {
		this.text = chooseNonEmpty(text, null);
		if(this.text == null) {
			Object txt;
			if(getValue() instanceof Collection) {
				txt = new ArrayList();
				for(int i = 0; i < ((Collection)getValue()).size(); i++) {
					((ArrayList)txt).add("[no text]");
				}
			} else {
				txt = "[no text]";
			} 
			this.text = txt;
		}
	}

	public void setAlt(Object alt) {
		this.alt = chooseNonEmpty(alt, getValue());
	}

}
