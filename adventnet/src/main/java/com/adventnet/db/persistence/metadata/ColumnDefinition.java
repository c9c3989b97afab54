/*
 * Metadata for one column: name, owning table, type name, length, nullability, uniqueness, key and
 * generated flags, default value and allowed values. The generators read it when writing CREATE
 * TABLE, and MetaDataUtil lookups supply its data type to type value literals.
 */
package com.adventnet.db.persistence.metadata;

import java.util.Objects;

public class ColumnDefinition implements Cloneable {

    private String columnName;
    private String tableName;
    private String dataType;
    /**
     * -1 means no length; toString then omits the length, the ANSI generator writes VARCHAR(255)
     * and the PostgreSQL generator writes TEXT.
     */
    private int maxLength = -1;
    /**
     * Columns are nullable until set otherwise, so CREATE TABLE writes no NOT NULL for them.
     */
    private boolean nullable = true;
    private boolean unique;
    private boolean key;
    private boolean generated;
    private Object defaultValue;
    private AllowedValues allowedValues;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    public boolean isGenerated() {
        return generated;
    }

    public void setGenerated(boolean generated) {
        this.generated = generated;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public AllowedValues getAllowedValues() {
        return allowedValues;
    }

    public void setAllowedValues(AllowedValues allowedValues) {
        this.allowedValues = allowedValues;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone makes a shallow copy, so the clone shares the default value and
            // AllowedValues objects.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ColumnDefinition)) {
            return false;
        }
        ColumnDefinition c = (ColumnDefinition) o;
        // Compares name, type, length and the nullable, unique and generated flags, plus the
        // defaults by their toString text, so an Integer 5 and the String 5 count as equal; table
        // name, key flag and allowed values are not compared.
        return Objects.equals(columnName, c.columnName) && Objects.equals(dataType, c.dataType) && maxLength == c.maxLength
            && nullable == c.nullable && unique == c.unique && generated == c.generated
            && Objects.equals(defaultValue == null ? null : defaultValue.toString(), c.defaultValue == null ? null : c.defaultValue.toString());
    }

    @Override
    public int hashCode() {
        // Hashes the name alone, which stays consistent with equals because equal columns have
        // equal names.
        return Objects.hashCode(columnName);
    }

    @Override
    public String toString() {
        // E.g. ID BIGINT NOT NULL, or NAME CHAR(40) DEFAULT x for a nullable column with a
        // default.
        return columnName + " " + dataType + (maxLength != -1 ? "(" + maxLength + ")" : "") + (nullable ? "" : " NOT NULL")
            + (unique ? " UNIQUE" : "") + (defaultValue != null ? " DEFAULT " + defaultValue : "") + (generated ? " GENERATED" : "");
    }
}
