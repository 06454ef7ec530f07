/*
 * Reads form files: the raw bytes of any file, and the header fields of an encrypted XForm, which
 * is decrypted in memory, parsed into a namespace-aware DOM and searched by local name in any
 * namespace. parseXML builds its map with two small helpers. firstElement skips text and comment
 * nodes to reach the first element of a node list. attribute turns blank attribute values into
 * null. As a result, every optional field in the map is either a trimmed value or null.
 */
package org.raltalor.collect.android.utilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.syterio.taro.commons.security.Security;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * File helpers of the form engine.
 */
public class FileUtils {

    /**
     * The class has only static helpers; the protected constructor keeps outside code from
     * instantiating it while still allowing subclasses.
     */
    protected FileUtils() {
    }

    public static byte[] getFileAsBytes(File file) throws IOException {
        // The whole file is read into memory at once, so the array is as large as the file.
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Reads the head of an encrypted XForm: "title", "formid" and "version" (from the main
     * instance's root), "submission" (the submission action) and "base64RsaPublicKey".
     *
     * @throws IllegalArgumentException when the file cannot be read as an XForm with a form id
     */
    public static Map<String, String> parseXML(File xmlFile) {
        Document document;
        try {
            // Decryption shares the catch with parsing, so an unreadable file, a failed decryption
            // or malformed XML all surface as one IllegalArgumentException carrying the cause.
            byte[] xml = Security.getInstance().getEncryptor().decryptFileToByteArray(xmlFile, false);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The "*" lookups below match on local names, which a parser that is not namespace
            // aware does not set.
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read the form " + xmlFile.getName(), e);
        }
        Map<String, String> fields = new HashMap<>();
        // The first title element anywhere in the document wins; with none, the key is still
        // present with a null value.
        Element title = firstElement(document.getElementsByTagNameNS("*", "title"));
        fields.put("title", title == null ? null : title.getTextContent().trim());

        NodeList instances = document.getElementsByTagNameNS("*", "instance");
        // The loop stops as soon as formid has been put, even when its value was null, so only the
        // first instance without an id attribute is ever examined.
        for (int i = 0; i < instances.getLength() && !fields.containsKey("formid"); i++) {
            Element instance = (Element) instances.item(i);
            Element root = firstElement(instance.getChildNodes());
            // Instances with an id attribute are skipped; the root is the instance's first element
            // child, e.g. <data id="f1" version="3"> gives formid f1 and version 3.
            if (!instance.hasAttribute("id") && root != null) {
                fields.put("formid", attribute(root, "id"));
                fields.put("version", attribute(root, "version"));
            }
        }
        // This covers both cases: no qualifying instance at all, and a root whose id is missing or
        // blank.
        if (fields.get("formid") == null) {
            throw new IllegalArgumentException("No form id in the form " + xmlFile.getName());
        }
        // With no submission element, both submission and base64RsaPublicKey map to null.
        Element submission = firstElement(document.getElementsByTagNameNS("*", "submission"));
        fields.put("submission", submission == null ? null : attribute(submission, "action"));
        fields.put("base64RsaPublicKey", submission == null ? null : attribute(submission, "base64RsaPublicKey"));
        return fields;
    }

    private static Element firstElement(NodeList nodes) {
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return (Element) nodes.item(i);
            }
        }
        return null;
    }

    private static String attribute(Element element, String name) {
        // getAttribute gives an empty string for a missing attribute, so missing, empty and
        // whitespace-only values all become null.
        String value = element.getAttribute(name).trim();
        return value.isEmpty() ? null : value;
    }
}
