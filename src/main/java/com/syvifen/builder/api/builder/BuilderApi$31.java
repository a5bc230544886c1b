/*
 * Guava function that BuilderApi.captureSelection applies to the JSON string returned by the
 * injected capture script. It builds a Selection and passes on the result-field flag given at
 * construction.
 */
package com.syvifen.builder.api.builder;

import com.google.common.base.Function;
import com.syvifen.builder.data.Selection;

final class BuilderApi$31 implements Function<Object, Selection> {
	private BuilderApi api;
	private final boolean resultFieldMode;

	BuilderApi$31(BuilderApi api, boolean resultFieldMode) {
		this.api = api;
		this.resultFieldMode = resultFieldMode;
	}

	public final Selection apply(Object json) {
		return (new SelectionFactory(this.api)).createSelection((String) json,
				this.resultFieldMode);
	}
}
