/*
 * Starts the database, applies a data dictionary whose Site table gains a CITY column, then
 * applies a freshly parsed copy of the same file to return Site to its file definition. Next it
 * adds a ConfFile row, has the population handler load the module's sites.xml against it, and
 * deletes the Site rows matching the lab criteria and that ConfFile row. Last it prints SQL from
 * two generators without running it. Every step needs the database started on the first line.
 */
package examples;

import com.adventnet.db.adapter.firebird.FireBirdSQLGenerator;
import com.adventnet.db.adapter.postgres.ITOMPostgresSQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.persistence.DBHealthPreCheck;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaUpdateUtil;
import com.adventnet.persistence.xml.DataAccessPopulationHandler;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.net.URL;
import java.util.Collections;

/**
 * One short example of the persistence framework on the server home named by -Dserver.home: a schema update,
 * the population of a module's conf file (examples/module/sites.xml) and the SQL of two generators.
 * It leaves the database as it found it.
 */
public class LibraryExample {

    public static void main(String[] args) throws Exception {
        DBHealthPreCheck.getInstance().startDB();
        try {
            URL ddURL = new File(System.getProperty("server.home"), "conf/OpManager/data-dictionary.xml").toURI().toURL();
            // This dictionary is edited in memory only; the file at ddURL stays unchanged, so
            // parsing it again later yields the original Site definition.
            DataDictionary changed = DataDictionaryParser.getDataDictionary(ddURL);
            ColumnDefinition city = new ColumnDefinition();
            city.setColumnName("CITY");
            // CHAR with a max length of 50 gives a fixed-size text column.
            city.setDataType("CHAR");
            city.setMaxLength(50);
            changed.getTableDefinitionByName("Site").addColumnDefinition(city);
            SchemaUpdateUtil.updateDataModel(Collections.singletonList(changed));
            System.out.println("Site columns after the update: " + MetaDataUtil.getTableDefinitionByName("Site").getColumnNames());
            // Parses the file again instead of reusing changed, whose Site definition still holds
            // CITY.
            SchemaUpdateUtil.updateDataModel(Collections.singletonList(DataDictionaryParser.getDataDictionary(ddURL)));
            System.out.println("Site columns restored: " + MetaDataUtil.getTableDefinitionByName("Site").getColumnNames());

            File module = new File("examples/module");
            System.out.println("sites.xml as a DataObject: " + Xml2DoConverter.transform(new File(module, "sites.xml").toURI().toURL()));
            DataObject confFile = DataAccess.constructDataObject();
            // The row object is kept, and its FILEID is read after the add to select the ConfFile
            // row to delete.
            Row row = new Row("ConfFile");
            row.set("URL", "sites.xml");
            confFile.addRow(row);
            DataAccess.add(confFile);
            // The handler gets the module directory and the ConfFile DataObject just stored.
            new DataAccessPopulationHandler().populate(new DeploymentNotificationInfo("OpManager", module), confFile);
            // One criteria both shows the populated Site rows and selects them for deletion, so
            // the two steps cover the same rows.
            Criteria lab = new Criteria(new Column("Site", "NAME"), "Example lab", QueryConstants.EQUAL);
            System.out.println("Populated: " + DataAccess.get("Site", lab));
            DeleteQueryImpl deleteSite = new DeleteQueryImpl("Site");
            deleteSite.setCriteria(lab);
            DataAccess.delete(deleteSite);
            DeleteQueryImpl deleteConfFile = new DeleteQueryImpl("ConfFile");
            deleteConfFile.setCriteria(new Criteria(new Column("ConfFile", "FILEID"), row.get("FILEID"), QueryConstants.EQUAL));
            DataAccess.delete(deleteConfFile);

            System.out.println("Firebird: " + new FireBirdSQLGenerator().getSQLForCreateTable(MetaDataUtil.getTableDefinitionByName("Device")));
            // Only the constraint clause comes from the generator, for NAME with a limit of 100;
            // the ALTER TABLE prefix is literal text.
            System.out.println("PostgreSQL: ALTER TABLE Site ADD " + new ITOMPostgresSQLGenerator().getSQLForMaxSizeCheckConstraint("Site", "NAME", 100));
        } finally {
            // Runs even when a step above throws.
            DBHealthPreCheck.getInstance().stopDB();
        }
    }
}
