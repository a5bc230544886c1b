/*
 * Exercises BuilderApi methods that need no browser window, on configurations built by
 * BuilderApiTest. Setup fills any missing workflow, barn and api URL property with a loopback
 * address on port 9 and creates a BrowserWindow only when none exists, before the shared api is
 * made. Tests recompile a configuration into the api and then check publish requests, plain and
 * encrypted for a domain's credentials, the data and view calls, the .io file round trip, regex
 * match ranges, and the helper checks for HTML, XPath, regular expressions and date formats.
 */
package com.syvifen.builder.api.builder;

import static org.junit.jupiter.api.Assertions.*;

import app.browser.BrowserWindow;

import com.google.common.collect.ImmutableMap;
import com.syvifen.builder.api.builder.data.AuthWebQueryUncompiledConfiguration;
import com.syvifen.builder.api.builder.data.ConvertedMatches;
import com.syvifen.builder.data.Mode;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.data.DataView;
import com.syvifen.data.EncryptedPublishRequest;
import com.syvifen.data.Page;
import com.syvifen.data.PublishRequest;
import com.syvifen.publish.utils.data.Credentials;
import com.syvifen.scraper.data.BrowserAction;
import com.syvifen.scraper.data.DataType;

import decoding.IoFileDecoder;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import json.JsonMapper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import publish.PublishRequestFactory;

/** The recording API's jobs that need no window: publish requests, .io files, matches, utilities. */
class BuilderApiCoreTest {

    static final JsonMapper json = new JsonMapper().build();
    static BuilderApi api;

    @BeforeAll
    static void api() throws Exception {
        for (String key : new String[] {"workflow", "barn", "api"}) {
            if (System.getProperty("browser." + key + ".url") == null) System.setProperty("browser." + key + ".url", "http://127.0.0.1:9/");
        }
        // Created only when getInstance returns null, so a window set up earlier in the same JVM
        // is reused.
        if (BrowserWindow.getInstance() == null) new BrowserWindow("http://127.0.0.1:9/", "1", null);
        api = new BuilderApi(null);
    }

    /**
     * One domain mapped to its username and password, the shape expected in the first line of an
     * encrypted request.
     */
    static Map<String, Map<String, String>> keys(String domain, String user, String password) {
        return ImmutableMap.of(domain, ImmutableMap.of("username", user, "password", password));
    }

    @Test
    void publishRequestOfALoginIsEncryptedForItsDomainCredentials() {
        WebQueryUncompiledConfiguration uc = BuilderApiTest.uc(Mode.SIMPLE);
        // With a login action that sets a password, makePublishRequest gives two lines: the
        // credentials JSON, then the sealed request.
        uc.setLoginBrowserActions(Collections.singletonList(BuilderApiTest.action(BrowserAction.Type.SET_PASSWORD, "x")));
        api.recompile(uc);
        String[] parts = api.makePublishRequest(new Credentials("ann", "s3cret", "shop.test")).split("\n");
        assertEquals(json.toJson(keys("shop.test", "ann", "s3cret")), parts[0]);
        assertFalse(parts[1].contains("//li"), "the configuration is not in clear");
        EncryptedPublishRequest sealed = json.fromJson(parts[1], EncryptedPublishRequest.class);

        // Decrypting with the same keys and GUID restores the configuration; a wrong password or a
        // different domain makes decrypt throw IllegalArgumentException.
        PublishRequest open = PublishRequestFactory.decrypt(sealed, keys("shop.test", "ann", "s3cret"), BuilderApiTest.GUID);
        assertEquals("//li", json.convert(open.getUiData().getData().value(), WebQueryUncompiledConfiguration.class).getXpath());
        assertEquals(DataType.Type.DOUBLE, open.getConnectorVersion().getSchema().getOutputProperties().get(1).getType());
        assertThrows(IllegalArgumentException.class, () -> PublishRequestFactory.decrypt(sealed, keys("shop.test", "ann", "guess"), BuilderApiTest.GUID));
        assertThrows(IllegalArgumentException.class, () -> PublishRequestFactory.decrypt(sealed, keys("other.test", "ann", "s3cret"), BuilderApiTest.GUID));
    }

    @Test
    void plainPublishRequestAndViewCarryTheConfiguration() {
        api.recompile(BuilderApiTest.uc(Mode.SIMPLE));
        // Without credentials the request is plain JSON; data with the GUID turns it back into a
        // configuration with null credentials, and a null request gives an empty map.
        Map<?, ?> request = (Map<?, ?>) json.fromJson(api.makePublishRequest(null));
        @SuppressWarnings("unchecked")
        AuthWebQueryUncompiledConfiguration config = (AuthWebQueryUncompiledConfiguration) api.data(BuilderApiTest.GUID, (Map<String, Object>) request);
        assertEquals("//li", config.getXpath());
        assertNull(config.getAuthCredentials());
        assertEquals(Collections.emptyMap(), api.data(BuilderApiTest.GUID, null));

        // The view's first tile is the extractor, and its schema's second output property is named
        // "price".
        DataView.DataTile tile = api.makeView(null).getTiles().get(0);
        assertEquals(DataView.DataTileType.EXTRACTOR, tile.getType());
        assertEquals("price", tile.getSchemas().get(BuilderApiTest.GUID).getOutputProperties().get(1).getName());
    }

    @Test
    void ioFileReadsBackAsTheConfiguration() {
        WebQueryUncompiledConfiguration uc = BuilderApiTest.uc(Mode.CRAWLER);
        api.recompile(uc);
        // getIOFile returns a JSON string whose value, as UTF-8 bytes, decodes back to a
        // configuration equal to the one compiled; "{}" is rejected.
        byte[] file = ((String) json.fromJson(api.getIOFile())).getBytes(StandardCharsets.UTF_8);
        assertEquals(uc, json.deserialize(new IoFileDecoder(file).decode(), WebQueryUncompiledConfiguration.class));
        assertThrows(IllegalArgumentException.class, () -> new IoFileDecoder("{}".getBytes(StandardCharsets.UTF_8)).decode());
    }

    @Test
    void generatesMatchesWithTheirRanges() {
        // Each entry is text, start and end, the offsets into matches.getHtml(); "a1 b22" gives
        // "1" and "22".
        ConvertedMatches matches = api.generateMatches("<p>a1 b22</p>", "\\d+", false, true);
        assertEquals(2, matches.getList().size());
        for (List<Object> m : matches.getList()) {
            assertEquals(m.get(0), matches.getHtml().substring((Integer) m.get(1), (Integer) m.get(2)));
        }
        assertEquals(Arrays.asList("1", "22"), Arrays.asList(matches.getList().get(0).get(0), matches.getList().get(1).get(0)));
        assertNull(api.generateMatches("<p>a1</p>", "\\d(", false, true), "a bad pattern gives null");
        // In "<p>a1 b</p>" the match "a1" yields its group "1" at offsets 4 to 5, while "b" has no
        // group and is dropped.
        assertEquals(Arrays.asList(Arrays.asList("1", 4, 5)), api.generateMatches("<p>a1 b</p>", "[ab](\\d)?", false, true).getList(),
                "a match without its optional group is left out");
    }

    @Test
    void extractingBeforeAnyCompileGivesAnEmptyPage() {
        // A fresh api that was never recompiled still returns a page carrying the given title.
        Page page = new BuilderApi(null).extractPage("t", 1);
        assertEquals("t", page.getTitle());
    }

    @Test
    void utilities() throws Exception {
        // The unclosed paragraph is closed and the accented character survives.
        assertTrue(api.htmlTidy("<p>caf\u00e9").contains("<p>caf\u00e9</p>"));
        assertTrue(api.normalizeXHtml("<p>x</p>").contains("x"));
        String table = api.normalizeTable("<table><tr><td rowspan='2'>a</td><td>b</td></tr><tr><td>c</td></tr></table>");
        // Counting "<td" splits: the rowspan cell is expanded, so three source cells become four.
        assertEquals(4, table.split("<td").length - 1, table);
        assertTrue(api.validXPath("//li[1]"));
        assertFalse(api.validXPath("//li["));
        assertTrue(api.validRegExp("a+"));
        assertFalse(api.validRegExp("a("));
        // "yyyy" formats the current year; a blank pattern gives an empty string and an unknown
        // pattern throws.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), api.dateFormat("yyyy"));
        assertEquals("", api.dateFormat(" "));
        assertThrows(Exception.class, () -> api.dateFormat("qq"));
    }
}
