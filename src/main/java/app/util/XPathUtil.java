/*
 * Static XPath helpers. A class initializer constructs JsonMapper, ConfigLoader and XPathBuilder
 * once and keeps an evaluator and serializer. selectNodes compiles an expression and evaluates it
 * against a node, serialize renders a node, and parse turns HTML into a DOM through a
 * table-normalizing filter.
 */
package app.util;

import xpath.XPathEvaluator;
import xpath.XPathException;

import java.util.ArrayList;

import javax.xml.xpath.XPathExpression;

import parsing.DocumentParser;

import dom.NodeSerializer;

import json.JsonMapper;

import table.normalizer.TableNormalizerXMLFilter;

import webquery.XPathBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathUtil {
	private static final Logger LOG = LoggerFactory.getLogger(XPathUtil.class);
	private static XPathEvaluator compiler;
	static {
			new JsonMapper().init();
			new ConfigLoader();
			new XPathBuilder();
			compiler = new XPathEvaluator();
			// serializer is declared below, but a static initializer may assign it before its
			// declaration.
			serializer = new NodeSerializer();
	}

	private static NodeSerializer serializer;
	public static String serialize(Node node) {
		return serializer.serialize(node);
	}
	
	/**
	 * Returns null rather than an empty list when the expression fails to compile, so callers must
	 * check; matches are copied in NodeList order.
	 */
	public static ArrayList<Node> selectNodes(Node node, String xpath) {
		ArrayList<Node> results = new ArrayList<Node>();
		XPathExpression expression = null;
		try {
			expression = compiler.compile(xpath);
		} catch (XPathException e) {
			LOG.error("wrong xpath format",e);
			return null;
		}
		NodeList nl = compiler.evaluate(expression, node);
		for (int i = 0; i < nl.getLength(); i++) {
			results.add(nl.item(i));
		}
		return results;
	}

	public static Document parse(String html) {
		return DocumentParser.parse(html,true, new TableNormalizerXMLFilter());
	}	
}
