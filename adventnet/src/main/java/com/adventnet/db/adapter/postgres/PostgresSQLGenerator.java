/*
 * Extends the ANSI generator, overriding only SELECT, name mapping, type mapping and the
 * modify-column form of ALTER TABLE. It adds a helper that writes a CHECK constraint on text
 * length.
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;

/**
 * PostgreSQL SQL: unquoted names (folded to lower case) except USER, ORDER and GROUP; PostgreSQL types;
 * a Range as LIMIT / OFFSET.
 */
public class PostgresSQLGenerator extends Ansi92SQLGenerator {

    /**
     * LIMIT is added only for a positive count; the start index counts from 1, so OFFSET is start
     * minus 1 and is added only when start exceeds 1, e.g. start 11 and count 10 give LIMIT 10
     * OFFSET 10.
     */
    public String getSQLForSelect(Query query) throws QueryConstructionException {
        String sql = super.getSQLForSelect(query);
        Range range = query.getRange();
        if (range != null) {
            sql += range.getNumberOfObjects() > 0 ? " LIMIT " + range.getNumberOfObjects() : "";
            sql += range.getStartIndex() > 1 ? " OFFSET " + (range.getStartIndex() - 1) : "";
        }
        return sql;
    }

    /**
     * The match ignores case but the quoted name keeps the caller's case, e.g. user becomes
     * "user".
     */
    public String getDBSpecificName(String name) {
        if (name.equalsIgnoreCase("USER") || name.equalsIgnoreCase("ORDER") || name.equalsIgnoreCase("GROUP")) {
            return "\"" + name + "\"";
        }
        return name;
    }

    public String getSQLForMaxSizeCheckConstraint(String tableName, String columnName, int maxSize) {
        // The constraint name joins the raw table and column names with _c appended; the column is
        // cast to text before length is measured, e.g. max 50 gives CHECK (length(NAME::text) <=
        // 50).
        return "CONSTRAINT " + tableName + "_" + columnName + "_c CHECK (length(" + getDBSpecificName(columnName) + "::text) <= " + maxSize + ")";
    }

    protected String getDBDataType(String dataType, int maxLength, boolean keyOrUnique) throws QueryConstructionException {
        if (dataType.equals("CHAR") || dataType.equals("NCHAR")) {
            // An unset (0 or below) or Integer.MAX_VALUE length gives unbounded TEXT instead of
            // the base class's VARCHAR(255), e.g. -1 gives TEXT and 100 gives VARCHAR(100).
            return maxLength <= 0 || maxLength == Integer.MAX_VALUE ? "TEXT" : "VARCHAR(" + maxLength + ")";
        } else if (dataType.equals("TINYINT")) {
            return "SMALLINT";
        } else if (dataType.equals("DOUBLE")) {
            return "DOUBLE PRECISION";
        } else if (dataType.equals("FLOAT")) {
            return "REAL";
        } else if (dataType.equals("DECIMAL")) {
            return "NUMERIC";
        } else if (dataType.equals("SCHAR") || dataType.equals("BLOB") || dataType.equals("SBLOB")) {
            return "BYTEA";
        } else if (dataType.equals("DATETIME")) {
            return "TIMESTAMP";
        }
        return dataType;
    }

    protected String getStringForAlterOperation(AlterTableQuery atq, StringBuffer buffer) throws QueryConstructionException {
        if (atq.getOperationType() != AlterTableQuery.MODIFY_COLUMN) {
            return super.getStringForAlterOperation(atq, buffer);
        }
        String column = getDBSpecificName(atq.getColumnName());
        String type = getDBDataType(atq.getDataType(), atq.getMaxLength(), atq.isUnique());
        // Only MODIFY_COLUMN is written differently; USING column::type converts the existing
        // values to the new type, e.g. ALTER COLUMN C TYPE BIGINT USING C::BIGINT.
        buffer.append(" ALTER COLUMN ").append(column).append(" TYPE ").append(type).append(" USING ").append(column).append("::").append(type);
        appendDefaultAndNullable(atq, column, buffer);
        return buffer.toString();
    }
}
