/*
 * Turns a data XML document into a DataObject in two passes over the root's child elements. The
 * first pass finds symbols: values of generated columns that are not plain integers, each mapped
 * to one UniqueValueHolder. The second pass builds one Row per element, putting the shared holder
 * wherever an attribute value equals a symbol and a typed value everywhere else. Optional pattern
 * substitution is applied to each attribute value in both passes, and with populateUVH each symbol
 * also yields a UVHValues row. All public overloads end in the private transform.
 */
package com.adventnet.persistence.xml;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UniqueValueHolder;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a data XML file (each child of the root is a row of the table it is named after, its attributes the
 * columns) into a DataObject. A non-numeric value of a generated column is a symbol for the value generated when
 * the rows are added; every use of the symbol in the file shares one UniqueValueHolder.
 */
public class XmlParser {

    private static final Logger LOGGER = Logger.getLogger(XmlParser.class.getName());

    public DataObject transform(String fileName) throws SAXException, IOException, DataAccessException {
        // The file name is resolved against the working directory and parsed through its file URL.
        return transform(new File(fileName).toURI().toURL());
    }

    public DataObject transform(InputSource source) throws SAXException, IOException, DataAccessException {
        return transform(source, null, true);
    }

    public DataObject transform(URL url) throws SAXException, IOException, DataAccessException {
        return transform(url, null, true);
    }

    public DataObject transform(URL url, Map patternVsValue, boolean populateUVH)
            throws SAXException, IOException, DataAccessException {
        // Only the URL's external form is passed on, as the system id the parser reads from.
        return transform(new InputSource(url.toExternalForm()), patternVsValue, populateUVH);
    }

    private DataObject transform(InputSource source, Map patternVsValue, boolean populateUVH)
            throws SAXException, IOException, DataAccessException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement();
        } catch (ParserConfigurationException e) {
            // The configuration error is rewrapped so callers see only the declared exception
            // types.
            throw new SAXException(e);
        }
        List<Element> elements = new ArrayList<Element>();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only element children count as rows; text, whitespace and comments between them are
            // skipped.
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) n);
            }
        }
        // Insertion order is kept, so the UVHValues rows follow the order in which symbols first
        // appear.
        Map<String, UniqueValueHolder> symbols = new LinkedHashMap<String, UniqueValueHolder>();
        for (Element e : elements) {
            TableDefinition td = getTableDefinition(e.getTagName());
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr attr = (Attr) attrs.item(i);
                ColumnDefinition cd = getColumnDefinition(td, attr.getName());
                // Substitution happens before the symbol test, so a pattern may turn a value into
                // a symbol, or into a non-string that can never be one.
                Object value = replace(attr.getValue(), patternVsValue);
                // A symbol is any non-integer string in a generated column. For example, "SITE_A"
                // and "1.5" are symbols, while "42" and "-3" are literal values. The first
                // generated column that names a symbol decides the holder's table and column.
                if (cd.isGenerated() && value instanceof String && !((String) value).matches("-?\\d+")
                        && !symbols.containsKey(value)) {
                    symbols.put((String) value, new UniqueValueHolder(td.getTableName(), cd.getColumnName()));
                }
            }
        }
        DataObject dobj = DataAccess.constructDataObject();
        for (Element e : elements) {
            TableDefinition td = getTableDefinition(e.getTagName());
            Row row = new Row(td.getTableName());
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr attr = (Attr) attrs.item(i);
                ColumnDefinition cd = getColumnDefinition(td, attr.getName());
                Object value = replace(attr.getValue(), patternVsValue);
                // The lookup covers every column, not just generated ones, so a referring column
                // with the value "SITE_A" gets the same holder instance as the row that generates
                // it.
                UniqueValueHolder holder = symbols.get(value);
                row.set(cd.getColumnName(), holder != null ? holder : convert(td, cd, value));
            }
            dobj.addRow(row);
        }
        if (populateUVH) {
            for (Map.Entry<String, UniqueValueHolder> symbol : symbols.entrySet()) {
                // Each symbol becomes one row pairing its text (PATTERN) with its holder
                // (GENVALUE).
                Row row = new Row("UVHValues");
                row.set("PATTERN", symbol.getKey());
                row.set("GENVALUE", symbol.getValue());
                dobj.addRow(row);
            }
        }
        LOGGER.log(Level.FINE, "{0} rows and {1} symbols read from {2}",
                new Object[]{elements.size(), symbols.size(), source.getSystemId()});
        return dobj;
    }

    private static Object replace(String value, Map patternVsValue) {
        // A value is replaced only on an exact key match; a null map or a missing key leaves the
        // string as it is.
        return patternVsValue != null && patternVsValue.containsKey(value) ? patternVsValue.get(value) : value;
    }

    /**
     * An unknown table or column name fails the whole transform instead of being skipped.
     */
    private static TableDefinition getTableDefinition(String table) throws DataAccessException {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        if (td == null) {
            throw new DataAccessException("Unknown table " + table + " in the data file");
        }
        return td;
    }

    private static ColumnDefinition getColumnDefinition(TableDefinition td, String column) throws DataAccessException {
        ColumnDefinition cd = td.getColumnDefinitionByName(column);
        if (cd == null) {
            throw new DataAccessException("Unknown column " + column + " of table " + td.getTableName() + " in the data file");
        }
        return cd;
    }

    private static Object convert(TableDefinition td, ColumnDefinition cd, Object value) throws DataAccessException {
        // Non-strings can only come from the substitution map and are used as given.
        if (!(value instanceof String)) {
            return value;
        }
        String s = (String) value;
        String type = cd.getDataType();
        // NumberFormatException is an IllegalArgumentException, so number and date parse errors
        // both end in the same DataAccessException.
        try {
            if ("BIGINT".equals(type)) {
                return Long.valueOf(s);
            } else if ("INTEGER".equals(type) || "TINYINT".equals(type)) {
                return Integer.valueOf(s);
            } else if ("BOOLEAN".equals(type)) {
                // This never fails: any text other than "true", in any case, gives false, for
                // example "1" or "yes".
                return Boolean.valueOf(s);
            } else if ("DOUBLE".equals(type)) {
                return Double.valueOf(s);
            } else if ("FLOAT".equals(type)) {
                return Float.valueOf(s);
            } else if ("DECIMAL".equals(type)) {
                return new BigDecimal(s);
            } else if ("TIMESTAMP".equals(type) || "DATETIME".equals(type)) {
                // Timestamp.valueOf needs both a date and a time of day, so a date alone is
                // rejected here.
                return java.sql.Timestamp.valueOf(s);
            } else if ("DATE".equals(type)) {
                return java.sql.Date.valueOf(s);
            } else if ("TIME".equals(type)) {
                return java.sql.Time.valueOf(s);
            }
            // Any other type, such as CHAR, keeps the string.
            return s;
        } catch (IllegalArgumentException e) {
            throw new DataAccessException("Value " + s + " of " + td.getTableName() + "." + cd.getColumnName()
                    + " is not a " + type);
        }
    }
}
