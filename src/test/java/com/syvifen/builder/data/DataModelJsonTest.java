/*
 * These tests pass data-model objects through a JsonMapper to check three rules. A legacy boolean
 * is read into mappingMode and never written back. A map from a page script converts into a
 * Selection. A DataView serializes with empty collections either written or left out.
 */
package com.syvifen.builder.data;

import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.DataView;
import json.JsonMapper;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Rules of the data model as the program reads and writes it through json.JsonMapper. */
class DataModelJsonTest {

    /**
     * build() returns the configured mapper, and each test instance gets its own.
     */
    private final JsonMapper json = new JsonMapper().build();

    @Test
    void legacySingleResultOnlyBecomesMappingModeAndIsNotWrittenBack() {
        // Reading from bytes, an unknown key is ignored without error, maxPages is kept, and mode
        // falls back to SIMPLE.
        WebQueryUncompiledConfiguration single = json.deserialize(
                "{\"singleResultOnly\":true,\"maxPages\":3,\"unknownField\":1}".getBytes(), WebQueryUncompiledConfiguration.class);
        assertEquals(WebQueryUncompiledConfiguration.MappingMode.SINGLE, single.getMappingMode());
        assertEquals(3, single.getMaxPages());
        assertEquals(Mode.SIMPLE, single.getMode());

        // an absent or null legacy flag keeps the mode; false maps to MULTI
        assertNull(json.fromJson("{\"singleResultOnly\":null}", WebQueryUncompiledConfiguration.class).getMappingMode());
        assertEquals(WebQueryUncompiledConfiguration.MappingMode.MULTI,
                json.fromJson("{\"singleResultOnly\":false}", WebQueryUncompiledConfiguration.class).getMappingMode());

        // toMap writes the mode under mappingMode as its constant name and drops singleResultOnly,
        // while deepCopy gives an equal object.
        Map<?, ?> written = json.toMap(single);
        assertEquals("SINGLE", written.get("mappingMode"));
        assertNull(written.get("singleResultOnly"));
        WebQueryUncompiledConfiguration copy = json.deepCopy(single);
        assertEquals(single, copy);
    }

    @Test
    void selectionFromPageScriptPutsShortXPathFirst() {
        // as SelectionFactory converts the page script's map: unknown keys are ignored
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        map.put("xpath", "/html/body/div[2]/span");
        map.put("shortXPath", "//span[@id='price']");
        map.put("selectedHTML", "42");
        map.put("offsetTop", 17);
        // The short XPath comes before the full one in xpaths, keys with no Selection property are
        // ignored, and an absent before value reads as "".
        Selection selection = json.convert(map, Selection.class);
        assertEquals(Arrays.asList("//span[@id='price']", "/html/body/div[2]/span"), selection.getXpaths());
        assertEquals("", selection.getBefore());
    }

    @Test
    void crawlDataViewHoldsExactlyOneEmptyArray() {
        ConnectorVersion.Schema schema = new ConnectorVersion.Schema();
        schema.setInputProperties(Collections.<ConnectorVersion.IO>emptyList());
        schema.setOutputProperties(Arrays.asList(new ConnectorVersion.IO("title")));
        DataView view = new DataView();
        DataView.DataTile tile = new DataView.DataTile();
        tile.setSchemas(Collections.singletonMap(UUID.randomUUID(), schema));
        DataView.QueryResult qr = new DataView.QueryResult();
        qr.setPages(Collections.<com.syvifen.data.Page>emptyList());
        tile.setResults(Arrays.asList(qr));
        view.setTiles(Arrays.asList(tile));

        // Splitting on "[]" into exactly two parts means the JSON holds a single empty array, the
        // empty pages list. The empty inputProperties list is not written at all, so its name
        // cannot appear before that array.
        String[] parts = json.toJson(view).split("\\[\\]");
        assertEquals(2, parts.length);
        assertFalse(parts[0].contains("inputProperties"));
    }
}
