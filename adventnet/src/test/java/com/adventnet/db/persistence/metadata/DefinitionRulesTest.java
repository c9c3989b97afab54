/*
 * Tests which fields table metadata compares in equals and how table clones behave. The table
 * helper builds table name plus ID column, a primary key on ID and one foreign key from ID to
 * column MID of table "M". The first test changes one field at a time to see whether equality
 * holds; the second clones that table, edits the copy and checks that the original is untouched
 * and that the copy's parts point at the copy.
 */
package com.adventnet.db.persistence.metadata;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class DefinitionRulesTest {

    /**
     * Builds a detached CHAR column; callers pass -1 as the length for ID and MID.
     */
    private static ColumnDefinition col(String name, int max) {
        ColumnDefinition cd = new ColumnDefinition();
        cd.setColumnName(name);
        cd.setDataType("CHAR");
        cd.setMaxLength(max);
        return cd;
    }

    private static TableDefinition table(String name) {
        TableDefinition td = new TableDefinition();
        td.setTableName(name);
        // ID is added first because the foreign key below fetches it from the table, so the key's
        // local column is the table's own column object.
        td.addColumnDefinition(col("ID", -1));
        PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
        pk.setName(name + "_PK");
        pk.addColumnName("ID");
        td.setPrimaryKey(pk);
        ForeignKeyDefinition fk = new ForeignKeyDefinition();
        fk.setName(name + "_FK1");
        fk.setSlaveTableName(name);
        fk.setMasterTableName("M");
        ForeignKeyColumnDefinition fkc = new ForeignKeyColumnDefinition();
        fkc.setLocalColumnDefinition(td.getColumnDefinitionByName("ID"));
        fkc.setReferencedColumnDefinition(col("MID", -1));
        fk.addForeignKeyColumns(fkc);
        td.addForeignKey(fk);
        return td;
    }

    @Test
    public void equalityRules() {
        TableDefinition a = table("T");
        TableDefinition b = table("T");
        ColumnDefinition c = col("ID", -1);
        c.setTableName("Other");
        // c carries table name "Other" yet still equals the table's ID column, so the table name
        // is not compared.
        assertEquals(a.getColumnDefinitionByName("ID"), c);
        c.setDefaultValue(2);
        assertNotEquals(a.getColumnDefinitionByName("ID"), c);
        a.getColumnDefinitionByName("ID").setDefaultValue("2");
        assertEquals(a.getColumnDefinitionByName("ID"), c);
        assertNotEquals(col("ID", 10), col("ID", 20));

        assertEquals(a.getPrimaryKey(), b.getPrimaryKey());
        b.getPrimaryKey().addColumnName("X");
        assertNotEquals(a.getPrimaryKey(), b.getPrimaryKey());
        // table("U") differs only by naming its key U_PK, so the key name is compared.
        assertNotEquals(a.getPrimaryKey(), table("U").getPrimaryKey());

        ForeignKeyDefinition fa = a.getForeignKeyDefinitionByName("T_FK1");
        ForeignKeyDefinition fb = b.getForeignKeyDefinitionByName("T_FK1");
        assertEquals(fa, fb);
        // Constraint code 0 reads as NO-ACTION and 1 as CASCADE; code 7 gives null rather than an
        // exception.
        assertEquals("ON-DELETE-NO-ACTION", fa.getConstraintsAsString());
        fb.setConstraints(1);
        assertNotEquals(fa, fb);
        assertEquals("ON-DELETE-CASCADE", fb.getConstraintsAsString());
        fb.setConstraints(7);
        assertNull(fb.getConstraintsAsString());
        // Foreign key lookup by name is case-sensitive.
        assertNull(a.getForeignKeyDefinitionByName("t_fk1"));
    }

    @Test
    public void cloneIsIndependent() {
        TableDefinition orig = table("T");
        TableDefinition copy = (TableDefinition) orig.clone();
        copy.setTableName("T_1");
        copy.addColumnDefinition(col("EXTRA", 5));
        copy.getColumnDefinitionByName("ID").setMaxLength(9);
        copy.getPrimaryKey().addColumnName("EXTRA");
        copy.addUniqueKey(new UniqueKeyDefinition());
        copy.getForeignKeyDefinitionByName("T_FK1").setConstraints(1);

        assertEquals("T", orig.getTableName());
        // The key of the original still reports "T" after the copy is renamed, so the clone has
        // its own key.
        assertEquals("T", orig.getPrimaryKey().getTableName());
        assertEquals(1, orig.getColumnList().size());
        assertEquals(-1, orig.getColumnDefinitionByName("ID").getMaxLength());
        assertTrue(orig.getUniqueKeys().isEmpty());
        assertEquals(0, orig.getForeignKeyDefinitionByName("T_FK1").getConstraints());

        // Renaming the copy is passed on to its columns and to its foreign key's slave table.
        assertEquals("T_1", copy.getColumnDefinitionByName("ID").getTableName());
        assertEquals("T_1", copy.getForeignKeyDefinitionByName("T_FK1").getSlaveTableName());
        // In the copy, the foreign key's local column is the copy's ID column, not the original's.
        assertSame(copy.getColumnDefinitionByName("ID"), copy.getForeignKeyDefinitionByName("T_FK1").getForeignKeyColumns().get(0).getLocalColumnDefinition());
    }
}
