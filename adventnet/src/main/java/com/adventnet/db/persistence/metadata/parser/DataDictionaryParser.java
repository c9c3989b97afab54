/*
 * Reads an XML data dictionary from a URL into a DataDictionary named by the root element's name
 * attribute, with one TableDefinition per table element. parseTable fills in columns first, then
 * the primary key, foreign keys, explicit unique keys and indexes, so key parts can resolve to the
 * column objects already added. column turns any name that no column declares into a fresh,
 * unattached ColumnDefinition. Any failure while parsing or converting is rethrown as a
 * MetaDataException carrying the URL.
 */
package com.adventnet.db.persistence.metadata.parser;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

public class DataDictionaryParser {

    private static final Logger logger = Logger.getLogger(DataDictionaryParser.class.getName());
    /**
     * A constraint's code is its position in this list, 0 to 3; an unknown or missing value gives
     * -1 from indexOf, which the parser clamps to 0.
     */
    private static final List<String> FK_CONSTRAINTS = Arrays.asList("ON-DELETE-NO-ACTION", "ON-DELETE-CASCADE", "ON-DELETE-SET-NULL", "ON-DELETE-SET-DEFAULT");

    public static DataDictionary getDataDictionary(URL url) throws MetaDataException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toExternalForm()).getDocumentElement();
            DataDictionary dd = new DataDictionary(root.getAttribute("name"));
            // getElementsByTagName searches all descendants in document order, not only direct
            // children.
            NodeList tables = root.getElementsByTagName("table");
            for (int i = 0; i < tables.getLength(); i++) {
                TableDefinition td = parseTable((Element) tables.item(i));
                td.setModuleName(dd.getName());
                dd.addTableDefinition(td);
            }
            logger.log(Level.FINE, "Parsed {0} from {1}", new Object[]{dd, url});
            return dd;
        } catch (Exception e) {
            throw new MetaDataException("Cannot parse the data-dictionary " + url, e);
        }
    }

    private static TableDefinition parseTable(Element t) {
        TableDefinition td = new TableDefinition();
        String tableName = t.getAttribute("name");
        td.setTableName(tableName);
        // A missing attribute reads as an empty string, which parseBoolean treats as false.
        td.setTemplate(Boolean.parseBoolean(t.getAttribute("template")));
        for (Element e : elements(t, "column")) {
            ColumnDefinition cd = new ColumnDefinition();
            cd.setColumnName(e.getAttribute("name"));
            cd.setDataType(e.getAttribute("data-type"));
            if (e.hasAttribute("max-size")) {
                // A non-numeric size throws NumberFormatException, which getDataDictionary wraps.
                cd.setMaxLength(Integer.parseInt(e.getAttribute("max-size").trim()));
            }
            // Columns are nullable unless the attribute is exactly false, in any case.
            cd.setNullable(!"false".equalsIgnoreCase(e.getAttribute("nullable")));
            cd.setUnique(Boolean.parseBoolean(e.getAttribute("unique")));
            cd.setGenerated(Boolean.parseBoolean(e.getAttribute("generated")));
            if (e.hasAttribute("default-value")) {
                cd.setDefaultValue(e.getAttribute("default-value"));
            }
            td.addColumnDefinition(cd);
            // Each unique column gets its own single-column key, named from the count of unique
            // keys so far and bumped past any name already in use. For example, in table T the
            // first unique column gets T_UK0 and the second gets T_UK1.
            if (cd.isUnique()) {
                int n = td.getUniqueKeys().size();
                while (td.getUniqueKeyDefinitionByName(tableName + "_UK" + n) != null) {
                    n++;
                }
                UniqueKeyDefinition uk = new UniqueKeyDefinition();
                uk.setName(tableName + "_UK" + n);
                uk.addColumn(cd.getColumnName());
                td.addUniqueKey(uk);
            }
        }
        // Each primary-key element replaces the previous one, so the last one wins; setKey marks
        // the table's own column, or a new unattached one if the name is not declared.
        for (Element e : elements(t, "primary-key")) {
            PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
            pk.setName(e.getAttribute("name"));
            for (String col : split(e.getAttribute("columns"))) {
                pk.addColumnName(col);
                column(td, tableName, col).setKey(true);
            }
            td.setPrimaryKey(pk);
        }
        for (Element e : elements(t, "foreign-key")) {
            ForeignKeyDefinition fk = new ForeignKeyDefinition();
            fk.setName(e.getAttribute("name"));
            String master = e.getAttribute("master-table-name");
            fk.setMasterTableName(master);
            fk.setSlaveTableName(tableName);
            // For example, " on-delete-cascade " is trimmed and upper-cased to ON-DELETE-CASCADE,
            // which is index 1.
            fk.setConstraints(Math.max(0, FK_CONSTRAINTS.indexOf(e.getAttribute("foreign-key-constraint").trim().toUpperCase())));
            String[] local = split(e.getAttribute("local-columns"));
            String[] ref = split(e.getAttribute("reference-columns"));
            // Local and reference columns pair by position; entries beyond the end of the shorter
            // list are dropped.
            for (int i = 0; i < local.length && i < ref.length; i++) {
                ForeignKeyColumnDefinition fkc = new ForeignKeyColumnDefinition();
                fkc.setLocalColumnDefinition(column(td, tableName, local[i]));
                // A self-referencing key resolves the referenced column within this table; any
                // other master gets a new ColumnDefinition that carries only the master table name
                // and the column name.
                fkc.setReferencedColumnDefinition(master.equals(tableName) ? column(td, tableName, ref[i]) : column(null, master, ref[i]));
                fk.addForeignKeyColumns(fkc);
            }
            td.addForeignKey(fk);
        }
        for (Element e : elements(t, "unique-key")) {
            UniqueKeyDefinition uk = new UniqueKeyDefinition();
            uk.setName(e.getAttribute("name"));
            for (String col : split(e.getAttribute("columns"))) {
                uk.addColumn(col);
            }
            td.addUniqueKey(uk);
        }
        for (Element e : elements(t, "index")) {
            IndexDefinition idx = new IndexDefinition();
            idx.setName(e.getAttribute("name"));
            for (String col : split(e.getAttribute("columns"))) {
                idx.addColumn(col);
            }
            td.addIndex(idx);
        }
        return td;
    }

    /**
     * Returns the table's column of that name when td is given and has one; otherwise returns a
     * new definition that is not added to any table.
     */
    private static ColumnDefinition column(TableDefinition td, String tableName, String name) {
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(name);
        if (cd == null) {
            cd = new ColumnDefinition();
            cd.setColumnName(name);
            cd.setTableName(tableName);
        }
        return cd;
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    /**
     * Blank input yields an empty array; otherwise the comma-separated parts are trimmed, so " A,
     * B " gives A and B.
     */
    private static String[] split(String columns) {
        String[] parts = columns.trim().isEmpty() ? new String[0] : columns.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }
}
