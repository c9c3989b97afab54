/*
 * Parses the XML file at the given path into a DOM Document with a default DocumentBuilderFactory,
 * passing any parse or I/O error on to the caller.
 */
package com.adventnet.me.opmanager.server.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * XML helpers of the server.
 */
public class XmlUtil {

    public static Document createDocument(String path) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
    }
}
