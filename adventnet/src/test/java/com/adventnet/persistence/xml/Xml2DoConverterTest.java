/*
 * Tests Xml2DoConverter on devices.xml: how attribute text becomes typed row values, how symbolic
 * ids become shared UniqueValueHolder objects recorded in UVHValues rows, how pattern substitution
 * works, and the errors for unknown tables and columns. Both dictionaries must be registered in
 * MetaDataUtil before any transform.
 */
package com.adventnet.persistence.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UniqueValueHolder;

import java.io.StringReader;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

public class Xml2DoConverterTest {

    private static final URL DATA = Xml2DoConverterTest.class.getResource("devices.xml");

    @BeforeAll
    public static void registerTables() throws Exception {
        // The framework dictionary supplies UVHValues; the test one supplies XSite and XDevice.
        MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(
                DataDictionary.class.getResource("conf/data-dictionary.xml")));
        MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(
                Xml2DoConverterTest.class.getResource("test-dd.xml")));
    }

    @Test
    public void rowsAreTypedAndShareSymbolHolders() throws Exception {
        DataObject dobj = Xml2DoConverter.transform(DATA);
        Object site = dobj.getFirstValue("XSite", "SITE_ID");
        // A symbolic SITE_ID becomes a UniqueValueHolder, not a number.
        assertTrue(site instanceof UniqueValueHolder);
        Iterator<Row> devices = dobj.getRows("XDevice");
        Row dev1 = devices.next();
        Row other = devices.next();
        assertSame(site, dev1.get("SITE_ID"));
        // Both devices name the same site symbol and get the same holder instance.
        assertSame(site, other.get("SITE_ID"));
        assertTrue(dev1.get("DEVICE_ID") instanceof UniqueValueHolder);
        assertNotSame(site, dev1.get("DEVICE_ID"));
        // Values are typed from the column: Integer STATUS, Boolean MANAGED and Long for the
        // literal id 7.
        assertEquals(Integer.valueOf(2), dev1.get("STATUS"));
        assertEquals(Boolean.TRUE, dev1.get("MANAGED"));
        assertEquals(Long.valueOf(7), other.get("DEVICE_ID"));
        // Without a pattern map, ${switch} stays as literal text.
        assertEquals("${switch}", other.get("NAME"));
        Iterator<Row> uvh = dobj.getRows("UVHValues");
        Row first = uvh.next();
        Row second = uvh.next();
        // There is one UVHValues row per symbol, dev1 then site1, each holding the very holder
        // used in the data rows.
        assertFalse(uvh.hasNext());
        assertEquals("dev1", first.get("PATTERN"));
        assertSame(dev1.get("DEVICE_ID"), first.get("GENVALUE"));
        assertEquals("site1", second.get("PATTERN"));
        assertSame(site, second.get("GENVALUE"));
    }

    @Test
    public void patternsUvhFlagAndUnknownNames() throws Exception {
        // false leaves out the UVHValues rows, and the map replaces ${switch} with core-switch.
        DataObject dobj = Xml2DoConverter.transform(DATA, false, Collections.singletonMap("${switch}", "core-switch"));
        Iterator<Row> devices = dobj.getRows("XDevice");
        devices.next();
        assertEquals("core-switch", devices.next().get("NAME"));
        assertFalse(dobj.containsTable("UVHValues"));

        DataAccessException table = assertThrows(DataAccessException.class,
                () -> Xml2DoConverter.transform(new InputSource(new StringReader("<data><XRouter ID=\"1\"/></data>"))));
        assertEquals("Unknown table XRouter in the data file", table.getMessage());
        DataAccessException column = assertThrows(DataAccessException.class,
                () -> Xml2DoConverter.transform(new InputSource(new StringReader("<data><XSite CITY=\"x\"/></data>"))));
        assertEquals("Unknown column CITY of table XSite in the data file", column.getMessage());
    }
}
