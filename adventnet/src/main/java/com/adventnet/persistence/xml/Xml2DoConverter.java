package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Xml2DoConverter creates a DataObject from XML data read from a file name,
 * an InputSource or a URL, delegating the parsing to XmlParser.
 */

public class Xml2DoConverter {

	/**
	 * Creates a DataObject from the given XML file.
	 * @param configuration The XML file name as String
	 * @return DataObject The DataObject instance with the data read from the xml file
	 * @throws SAXException, IOException or DataAccessException if the transformation fails
	 */
	public static DataObject transform(String configuration)
			throws SAXException, IOException,DataAccessException {
		// Each call builds its own XmlParser, so these static methods keep no parser state between
		// calls or share any across them.
		XmlParser parser = new XmlParser();
		return parser.transform(configuration);
	}

	/**
	 * Creates a DataObject from the given input source.
	 * @param configuration InputSource reader for the XML file
	 * @return DataObject The DataObject instance with the data read from the xml file
	 * @throws SAXException, IOException or DataAccessException if the transformation fails
	 */
	public static DataObject transform(InputSource configuration)
			throws SAXException, IOException,DataAccessException {
		// A fresh parser is used here too, as in the other overloads.
		XmlParser parser = new XmlParser();
		return parser.transform(configuration);
	}

	/**
	 * Creates a DataObject from the XML file at the given URL.
	 * @param url The XML file URL
	 * @return DataObject The DataObject instance with the data read from the xml file
	 * @throws SAXException, IOException or DataAccessException if the transformation fails
	 */
	public static DataObject transform(URL url) throws SAXException, IOException,DataAccessException {
		XmlParser parser = new XmlParser();
		return parser.transform(url);
	}

    /**
     * Creates a DataObject from the XML file at the given URL.
	 * @param url The XML file URL
     * @param populateUVH UVH flag passed on to the parser
     * @return DataObject The DataObject instance with the data read from the xml file
     * @throws SAXException, IOException or DataAccessException if the transformation fails
     */
    public static DataObject transform(URL url,boolean populateUVH) throws SAXException, IOException,DataAccessException {
        XmlParser parser = new XmlParser();
        // Null stands in for the pattern map, so this overload reaches the same parser entry point
        // as the one taking patternVsValue.
        return parser.transform(url,null,populateUVH);
    }

    /**
     * Creates a DataObject from the XML file at the given URL.
	 * @param url The XML file URL
     * @param populateUVH UVH flag passed on to the parser
     * @param patternVsValue Optional, mapping of patterns to values, passed on to the parser
     * @return DataObject The DataObject instance with the data read from the xml file
     * @throws SAXException, IOException or DataAccessException if the transformation fails
     */
    public static DataObject transform(URL url,boolean populateUVH,Map patternVsValue) throws SAXException, IOException,DataAccessException {
        XmlParser parser = new XmlParser();
        // The parser takes the pattern map before the flag, which is the reverse of this method's
        // parameter order. Keep the two aligned when editing either signature.
        return parser.transform(url,patternVsValue,populateUVH);
    }

}
