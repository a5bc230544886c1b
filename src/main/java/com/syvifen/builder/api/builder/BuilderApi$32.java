/*
 * Guava function that BuilderApi.guessRows applies to the script's JSON reply. It parses the reply
 * into a list of maps and builds one Selection per map, with result-field mode off.
 */
package com.syvifen.builder.api.builder;

import app.browser.BrowserWindow;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.syvifen.builder.data.Selection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class BuilderApi$32 implements Function<Object, List<Selection>> {
	final BuilderApi builderApi;

	BuilderApi$32(BuilderApi api) {
		this.builderApi = api;
	}

	private List<Selection> toSelections(Object json) {
		ArrayList transform;
		try {
			List selections = (List) BrowserWindow.getSerializer().fromJson((String) json);
			// If the serializer yields null, the function returns null rather than an empty list.
			if (selections == null) {
				return null;
			}

			// Lists.transform only gives a lazy view, so copying it into an ArrayList runs
			// SelectionFactory once per element here, not again on each later read.
			transform = new ArrayList(Lists.transform(selections, new Function() {
				private BuilderApi$32 outer;

				{
					this.outer = BuilderApi$32.this;
				}

				public final Object apply(Object map) {
					return (new SelectionFactory(outer.builderApi)).createSelectionFromMap((Map) map, false);
				}
			}));
		} catch (Throwable t) {
			throw t;
		}

		return transform;
	}

	public final List<Selection> apply(Object json) {
		return this.toSelections(json);
	}
}
