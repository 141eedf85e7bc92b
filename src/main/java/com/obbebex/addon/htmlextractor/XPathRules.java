package com.obbebex.addon.htmlextractor;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The named rules of an XML rules document: each child element of the root is a rule with the
 * attributes name, xpath and next, and field and var children. The first one is where parsing starts.
 */
public class XPathRules {

    private LinkedHashMap<String, Rule> rules = new LinkedHashMap<String, Rule>();

    public XPathRules(InputStream is) throws IOException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
            NodeList nodeList = root.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node instanceof Element) {
                    String name = ((Element) node).getAttribute("name");
                    rules.put(name, new Rule(this, name, (Element) node));
                }
            }
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }

    public Rule firstRule() {
        return rules.values().iterator().next();
    }

    public Rule getRule(String name) {
        return rules.get(name);
    }
}
