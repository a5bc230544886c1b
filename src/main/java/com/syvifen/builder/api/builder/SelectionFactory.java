/*
 * Builds Selection objects from what the browser side reports. createSelection parses serialized
 * text with the BrowserWindow serializer, and createSelectionFromMap cuts the container HTML
 * around the selected HTML into before and after text, converts the map, optionally guesses an
 * IMAGE or URL type, and in API mode keeps only the last xpath and outer xpath.
 */
package com.syvifen.builder.api.builder;

import dom.NodeSerializer;

import regex.RegexPatterns;

import xpath.XPathEvaluator;

import app.browser.BrowserWindow;

import com.google.common.collect.Lists;
import com.syvifen.builder.data.Selection;
import com.syvifen.scraper.data.DataType;

import java.beans.ConstructorProperties;
import java.util.Map;
import java.util.regex.Matcher;

import lombok.SneakyThrows;

import webquery.ExtractionBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SelectionFactory {

    private static final NodeSerializer textNormalizer = new NodeSerializer();

    private boolean enabled = false;

    private BuilderApi builderApi;

    /**
     * Returns null for null text or a null parse result; a String result is thrown as a
     * RuntimeException carrying that string, and anything else is taken as the selection map.
     */
    final Selection createSelection(String value, boolean guessType) {
        if (value == null) {
            return null;
        }
        Object selected = BrowserWindow.getSerializer().parse(value);
        if (selected == null) {
            return null;
        }
        if (selected instanceof String) {
            throw new RuntimeException(selected.toString());
        }
        return createSelectionFromMap((Map<String, Object>) selected, guessType);

    }

    /**
     * Changes the caller's map: containerHTML and pos are removed, and before and after are added
     * only when the selected HTML is found, otherwise both end up empty.
     */
    final Selection createSelectionFromMap(Map<String, Object> map, boolean guessType) {
        Selection sel;
        String fullHtml = (String) map.remove("containerHTML");
        String selHtml = (String) map.get("selectedHTML");
        map.put("selectedHTML", selHtml);
        if (fullHtml != null) {
            Integer pos = (Integer) map.remove("pos");
            if (pos == null) {
                pos = 0;
            }
            // The search starts three characters before pos, and String.indexOf treats a negative
            // start as 0. In "<p>ab</p><p>ab</p>" with "ab" and pos 12 it finds 12, giving before
            // "<p>ab</p><p>" and after "</p>"; with no hit there the whole string is searched
            // again.
            int selStart = fullHtml.indexOf(selHtml, pos - 3);
            if (selStart < 0 && pos != 0) {
                selStart = fullHtml.indexOf(selHtml);
            }
            if (selStart >= 0) {
                String before = fullHtml.substring(0, selStart);
                String after = fullHtml.substring(selStart + selHtml.length());
                map.put("before", before);
                map.put("after", after);

            }
        }
        sel = BrowserWindow.getSerializer().convert((Map) map, Selection.class);
        if (sel.getBefore() == null) {
            sel.setBefore("");
        }
        if (sel.getAfter() == null) {
            sel.setAfter("");
        }
        if (guessType) {
            String lastXpath = (sel.getXpaths() == null ? null : sel.getXpaths().get(sel.getXpaths().size() - 1));
            // An xpath whose last step is an img element, as in /html/body/a[2]/img[1], gives
            // IMAGE and is not tested as a link.
            if ((lastXpath != null && RegexPatterns.compile("/img\\[[^/]*$").matcher(lastXpath, RegexPatterns.cancellationToken()).find())) {
                sel.setGuessedType(DataType.Type.IMAGE);
            } else if (isLinkTextSame(lastXpath, sel)) {
                sel.setGuessedType(DataType.Type.URL);
            }
        }
        if (this.builderApi.isApi()) {
            if (sel.getXpaths() != null) {
                // Only the last entry survives, in a new mutable list.
                sel.setXpaths(Lists.newArrayList(sel.getXpaths().get(sel.getXpaths().size() - 1)));
            }
            if (sel.getOuterXPaths() != null) {
                sel.setOuterXPaths(Lists.newArrayList(sel.getOuterXPaths().get(sel.getOuterXPaths().size() - 1)));
            }
        }
        return sel;
    }

    // Compares the text of the selected node with the text of its enclosing link
    @SneakyThrows
    private static boolean isLinkTextSame(String xpath, Selection sel) {
        if (xpath == null) {
            return false;
        }
        // The greedy prefix reaches the last /a[ step and the lazy part stops at the next slash or
        // the end, so /html/body/div/a[3]/span[1] yields /html/body/div/a[3]; with no a step the
        // result is false.
        Matcher linkIndexMatcher = RegexPatterns.compile("(^.*/a\\[.*?)(/|$)").matcher(xpath, RegexPatterns.cancellationToken());
        if (!linkIndexMatcher.find()) {
            return false;
        }
        String textXpath = linkIndexMatcher.group(1);
        new ExtractionBuilder();
        Document document = ExtractionBuilder.parseResultHtml(sel);
        if (document == null) {
            return false;
        }
        XPathEvaluator eval = new XPathEvaluator();
        // Both xpaths get a leading dot and are evaluated from the document element; when the
        // xpath ends at the a step both select the same node and the texts match.
        Node textResult = XPathEvaluator.selectNode(eval.compile("." + xpath), document.getDocumentElement());
        Node linkResult = XPathEvaluator.selectNode(eval.compile("." + textXpath), document.getDocumentElement());
        if (textResult == null || linkResult == null) {
            return false;
        }
        return textNormalizer.textContent(textResult).replaceAll("[\\s\u00A0]+", " ").trim().equals(textNormalizer.textContent(linkResult).replaceAll("[\\s\u00A0]+", " ").trim());
    }

    @ConstructorProperties({ "builderApi" })
    public SelectionFactory(BuilderApi builderApi) {
        this.builderApi = builderApi;
    }
}
