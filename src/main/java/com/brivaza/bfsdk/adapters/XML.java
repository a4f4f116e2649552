/*
 * Parses an XML string into a DOM tree and exposes its root as an XMLNode offering the tag name,
 * text, element children and attributes. deserialize encodes the string as UTF-8, builds a fresh
 * DocumentBuilder from the shared factory configured once in the static block, and wraps the
 * document element. Children are wrapped anew on each getChildren call.
 */
package com.brivaza.bfsdk.adapters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class XML {

    private final static DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

    // Keep the parser from resolving external entities; unsupported features are skipped.
    static {
        try {
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (ParserConfigurationException ignored) {
        }
        try {
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
        }
        dbFactory.setExpandEntityReferences(false);
    }

    public static XMLNode deserialize(String xml) throws ParserConfigurationException, IOException, SAXException {
        InputStream st = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        // A builder is created per call because DocumentBuilder instances are not guaranteed to be
        // thread-safe.
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        // Malformed or empty input makes parse throw SAXException.
        Document doc = dBuilder.parse(st);
        return new XMLNode(doc.getDocumentElement());
    }

    public static class XMLNode {
        private final Element node;

        public XMLNode(Element node) {
            this.node = node;
        }

        public String getTagName() {
            return node.getTagName();
        }

        public String getText() {
            // Returns the concatenated text of all descendants, so text inside nested elements is
            // included.
            return node.getTextContent();
        }

        public List<XMLNode> getChildren() {
            NodeList children = node.getChildNodes();
            List<XMLNode> filteredChildren = new ArrayList<>();
            for (int i = 0, len = children.getLength(); i < len; i++) {
                Node child = children.item(i);
                // Only element nodes are kept, so text, whitespace and comment nodes between tags
                // are dropped, and only direct children are visited.
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    filteredChildren.add(new XMLNode((Element) child));
                }
            }
            return filteredChildren;
        }

        public Map<String, String> getAttributes() {
            NamedNodeMap attrs = node.getAttributes();
            // The HashMap does not keep document order, and its keys are attribute names as
            // written, including any prefix.
            Map<String, String> attributesMap = new HashMap<>();
            for (int i = 0, len = attrs.getLength(); i < len; i++) {
                Node item = attrs.item(i);
                if (item.getNodeType() == Node.ATTRIBUTE_NODE) {
                    attributesMap.put(item.getNodeName(), item.getNodeValue());
                }
            }
            return attributesMap;
        }
    }
}
