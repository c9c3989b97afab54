/*
 * Pairs one local column with the column it references; ForeignKeyDefinition keeps one pair per
 * key column in order.
 */
package com.adventnet.db.persistence.metadata;

public class ForeignKeyColumnDefinition {

    private ColumnDefinition localColumnDefinition;
    private ColumnDefinition referencedColumnDefinition;

    public ColumnDefinition getLocalColumnDefinition() {
        return localColumnDefinition;
    }

    public void setLocalColumnDefinition(ColumnDefinition localColumnDefinition) {
        this.localColumnDefinition = localColumnDefinition;
    }

    public ColumnDefinition getReferencedColumnDefinition() {
        return referencedColumnDefinition;
    }

    public void setReferencedColumnDefinition(ColumnDefinition referencedColumnDefinition) {
        this.referencedColumnDefinition = referencedColumnDefinition;
    }

    @Override
    public String toString() {
        // E.g. DEPT_ID->DEPT.ID; a missing side prints as null instead of throwing.
        return (localColumnDefinition == null ? null : localColumnDefinition.getColumnName()) + "->"
            + (referencedColumnDefinition == null ? null : referencedColumnDefinition.getTableName() + "." + referencedColumnDefinition.getColumnName());
    }
}
