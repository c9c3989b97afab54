/*
 * Turns query objects and table metadata into SQL text, writing each statement part by part into a
 * StringBuffer. Every table, column and alias name passes through getDBSpecificName, while
 * constraint and index names are written as given. Values go through getValueString, which asks
 * MetaDataUtil for the column type via getDataType. Subclasses change the dialect by overriding
 * getDBSpecificName and the protected hooks (getDBDataType, getStringForAlterOperation,
 * getCascadeString, addUniqueKeyName, getDefaultValue, getStringConstraint), or by extending the
 * string that getSQLForSelect returns. The class holds no fields, so one instance can serve any
 * number of calls.
 */
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Generic SQL generation. Values are written as literals typed by the column's data type in MetaDataUtil
 * (by the Java type of the value when the column is unknown). A Range is left to the database specific subclasses.
 */
public class Ansi92SQLGenerator implements SQLGenerator {

    /**
     * Writes SELECT, FROM, joins, WHERE and ORDER BY in that order; the query's Range is not read
     * here, so text a subclass appends to the result comes after ORDER BY.
     */
    public String getSQLForSelect(Query query) throws QueryConstructionException {
        if (!(query instanceof SelectQuery)) {
            throw new QueryConstructionException("Unsupported query : " + query);
        }
        SelectQuery sq = (SelectQuery) query;
        // Rejected up front because the column loop below writes nothing for an empty list.
        if (sq.getSelectColumns().isEmpty()) {
            throw new QueryConstructionException("No select columns in " + sq);
        }
        StringBuffer sb = new StringBuffer("SELECT ");
        for (int i = 0; i < sq.getSelectColumns().size(); i++) {
            Column col = sq.getSelectColumns().get(i);
            // Columns are qualified by table alias, e.g. alias E and column NAME give E.NAME, and
            // a column flagged isMaximum becomes max(E.NAME).
            String name = getColumnString(col.getTableAlias(), col.getColumnName());
            sb.append(i > 0 ? ", " : "").append(col.isMaximum() ? "max(" + name + ")" : name);
            // The alias also goes through getDBSpecificName, so a dialect that quotes reserved
            // words quotes an alias such as ORDER as well.
            if (col.getColumnAlias() != null) {
                sb.append(" AS ").append(getDBSpecificName(col.getColumnAlias()));
            }
        }
        // Only the first entry of the table list is written; any further table enters through a
        // join under its referenced table name.
        sb.append(" FROM ").append(getDBSpecificName(sq.getTableList().get(0).getTableName()));
        for (Join join : sq.getJoins()) {
            if (join.getJoinType() == QueryConstants.INNER_JOIN) {
                sb.append(" INNER JOIN ");
            } else if (join.getJoinType() == QueryConstants.LEFT_JOIN) {
                sb.append(" LEFT JOIN ");
            } else {
                throw new QueryConstructionException("Unknown join type : " + join.getJoinType());
            }
            sb.append(getDBSpecificName(join.getReferencedTableName())).append(" ON ");
            // Index i of the base columns is paired with index i of the referenced columns, and
            // the loop runs over the base array's length; two pairs give B.X = R.X AND B.Y = R.Y,
            // qualified by table names rather than aliases.
            for (int i = 0; i < join.getBaseTableColumns().length; i++) {
                sb.append(i > 0 ? " AND " : "").append(getColumnString(join.getBaseTableName(), join.getBaseTableColumns()[i]))
                        .append(" = ").append(getColumnString(join.getReferencedTableName(), join.getReferencedTableColumns()[i]));
            }
        }
        // Writes nothing when the criteria are null.
        appendWhere(sq.getCriteria(), sb);
        for (int i = 0; i < sq.getSortColumns().size(); i++) {
            SortColumn sc = sq.getSortColumns().get(i);
            // The first sort column opens ORDER BY and later ones are comma-joined; ascending adds
            // nothing because ascending is the SQL default.
            sb.append(i > 0 ? ", " : " ORDER BY ").append(getColumnString(sc.getColumn().getTableAlias(), sc.getColumn().getColumnName()))
                    .append(sc.isAscending() ? "" : " DESC");
        }
        return sb.toString();
    }

    /**
     * Column names and values are built in the same loop, so their positions match in the map's
     * iteration order; each value is typed by looking up tableName and the key in MetaDataUtil,
     * e.g. ID=5 on an INTEGER column and NAME=it's on a CHAR column give INSERT INTO T (ID, NAME)
     * VALUES (5, 'it''s').
     */
    public String getSQLForInsert(String tableName, Map<String, Object> columnValues) throws QueryConstructionException {
        StringBuffer cols = new StringBuffer();
        StringBuffer vals = new StringBuffer();
        for (Map.Entry<String, Object> e : columnValues.entrySet()) {
            cols.append(cols.length() > 0 ? ", " : "").append(getDBSpecificName(e.getKey()));
            vals.append(vals.length() > 0 ? ", " : "").append(getValueString(getDataType(tableName, e.getKey()), e.getValue()));
        }
        return "INSERT INTO " + getDBSpecificName(tableName) + " (" + cols + ") VALUES (" + vals + ")";
    }

    /**
     * SET pairs follow the update map's iteration order, and the WHERE clause comes from the same
     * criteria writer that SELECT and DELETE use.
     */
    public String getSQLForUpdate(UpdateQuery query) throws QueryConstructionException {
        StringBuffer sb = new StringBuffer("UPDATE ").append(getDBSpecificName(query.getTableName())).append(" SET ");
        boolean first = true;
        for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
            sb.append(first ? "" : ", ").append(getDBSpecificName(e.getKey())).append(" = ")
                    .append(getValueString(getDataType(query.getTableName(), e.getKey()), e.getValue()));
            first = false;
        }
        appendWhere(query.getCriteria(), sb);
        return sb.toString();
    }

    /**
     * With null criteria no WHERE is written, so the statement removes every row of the table.
     */
    public String getSQLForDelete(DeleteQuery query) throws QueryConstructionException {
        StringBuffer sb = new StringBuffer("DELETE FROM ").append(getDBSpecificName(query.getTableName()));
        appendWhere(query.getCriteria(), sb);
        return sb.toString();
    }

    /**
     * Writes the column definitions, then the primary key, the unique keys and the foreign keys as
     * table constraints in one parenthesized list, each item after the first led by a comma.
     */
    public String getSQLForCreateTable(TableDefinition td) throws QueryConstructionException {
        StringBuffer sb = new StringBuffer("CREATE TABLE ").append(getDBSpecificName(td.getTableName())).append(" (");
        boolean first = true;
        for (ColumnDefinition cd : td.getColumnList()) {
            sb.append(first ? "" : ", ").append(getDBSpecificName(cd.getColumnName())).append(" ")
                    .append(getDBDataType(cd.getDataType(), cd.getMaxLength(), cd.isKey() || cd.isUnique()));
            // Defaults are formatted by getDefaultValue, which here writes them like any value
            // literal, e.g. a CHAR default of N becomes DEFAULT 'N'.
            if (cd.getDefaultValue() != null) {
                sb.append(" DEFAULT ").append(getDefaultValue(cd.getDataType(), cd.getDefaultValue()));
            }
            // Nullable columns get no keyword; only non-nullable ones get NOT NULL.
            sb.append(cd.isNullable() ? "" : " NOT NULL");
            first = false;
        }
        // The constraint name is written exactly as stored, without getDBSpecificName.
        PrimaryKeyDefinition pk = td.getPrimaryKey();
        if (pk != null) {
            sb.append(", CONSTRAINT ").append(pk.getName()).append(" PRIMARY KEY ");
            setColumnNamesFromList(pk.getColumnList(), sb);
        }
        // A null unique key list writes nothing; for each key the text before UNIQUE comes from
        // the overridable addUniqueKeyName.
        if (td.getUniqueKeys() != null) {
            for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
                sb.append(", ");
                addUniqueKeyName(sb, uk.getName());
                sb.append("UNIQUE ");
                setColumnNamesFromList(uk.getColumns(), sb);
            }
        }
        // Local and referenced column lists come from ForeignKeyDefinition in the same order, and
        // the ON DELETE rule comes from its integer constraint code.
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            sb.append(", CONSTRAINT ").append(fk.getName()).append(" FOREIGN KEY ");
            setColumnNamesFromList(fk.getFkColumns(), sb);
            sb.append(" REFERENCES ").append(getDBSpecificName(fk.getMasterTableName())).append(" ");
            setColumnNamesFromList(fk.getFkRefColumns(), sb);
            sb.append(" ").append(getStringConstraint(fk.getConstraints()));
        }
        return sb.append(")").toString();
    }

    /**
     * The index name is written as given and the table name is mapped, e.g. CREATE INDEX IDX1 ON T
     * (A, B).
     */
    public String getSQLForIndex(String tableName, IndexDefinition index) throws QueryConstructionException {
        StringBuffer sb = new StringBuffer("CREATE INDEX ").append(index.getName()).append(" ON ").append(getDBSpecificName(tableName)).append(" ");
        setColumnNamesFromList(index.getColumns(), sb);
        return sb.toString();
    }

    public String getSQLForDrop(String tableName, boolean cascade) throws QueryConstructionException {
        // With cascade the dialect's suffix from getCascadeString is appended, e.g. DROP TABLE T
        // CASCADE.
        return "DROP TABLE " + getDBSpecificName(tableName) + (cascade ? " " + getCascadeString() : "");
    }

    /** All operations of the query in one ALTER TABLE statement, each written by getStringForAlterOperation. */
    public String getSQLForAlterTable(AlterTableQuery query) throws QueryConstructionException {
        List<AlterTableQuery> operations = query.getAlterOperations();
        if (operations.isEmpty()) {
            throw new QueryConstructionException("No alter operation in " + query);
        }
        StringBuffer sb = new StringBuffer("ALTER TABLE ").append(getDBSpecificName(query.getTableName()));
        // Operations are separated by commas and each fragment starts with its own space, e.g.
        // ALTER TABLE T ADD COLUMN C INTEGER, DROP COLUMN D.
        for (int i = 0; i < operations.size(); i++) {
            sb.append(i > 0 ? "," : "");
            getStringForAlterOperation(operations.get(i), sb);
        }
        return sb.toString();
    }

    /**
     * Identity mapping; every table, column and alias name written by this class flows through
     * here, so one override changes quoting everywhere.
     */
    public String getDBSpecificName(String name) {
        return name;
    }

    /**
     * Appends one operation's fragment to the shared buffer and returns the whole buffer text,
     * ALTER TABLE prefix included; getSQLForAlterTable ignores the returned string.
     */
    protected String getStringForAlterOperation(AlterTableQuery atq, StringBuffer buffer) throws QueryConstructionException {
        // Constraint operations carry no column name, so the mapping is skipped for them; a
        // dialect's getDBSpecificName, such as PostgresSQLGenerator's, calls methods on the name
        // it gets.
        String column = atq.getColumnName() == null ? null : getDBSpecificName(atq.getColumnName());
        switch (atq.getOperationType()) {
            case AlterTableQuery.ADD_COLUMN:
                buffer.append(" ADD COLUMN ").append(column).append(" ").append(getDBDataType(atq.getDataType(), atq.getMaxLength(), atq.isUnique()));
                // Element 3 of getModifiedValues gates the DEFAULT clause and element 4 gates NOT
                // NULL; with element 3 set but a null default, nothing is written for it.
                if (atq.getModifiedValues()[3] == 1 && atq.getDefaultValue() != null) {
                    buffer.append(" DEFAULT ").append(getDefaultValue(atq.getDataType(), atq.getDefaultValue()));
                }
                buffer.append(atq.getModifiedValues()[4] == 1 && !atq.isNullable() ? " NOT NULL" : "");
                break;
            // The type change comes first, and appendDefaultAndNullable then adds any default and
            // nullability changes as separate ", ALTER COLUMN" clauses.
            case AlterTableQuery.MODIFY_COLUMN:
                buffer.append(" ALTER COLUMN ").append(column).append(" SET DATA TYPE ")
                        .append(getDBDataType(atq.getDataType(), atq.getMaxLength(), atq.isUnique()));
                appendDefaultAndNullable(atq, column, buffer);
                break;
            case AlterTableQuery.DROP_COLUMN:
                buffer.append(" DROP COLUMN ").append(column);
                break;
            case AlterTableQuery.ADD_UNIQUE_KEY:
                buffer.append(" ADD CONSTRAINT ").append(atq.getConstraintName()).append(" UNIQUE ");
                setColumnNamesFromList(atq.getUniqueCols(), buffer);
                break;
            // Unique, foreign and primary key drops share one DROP CONSTRAINT form, so each needs
            // the constraint name set.
            case AlterTableQuery.DROP_UNIQUE_KEY:
            case AlterTableQuery.DROP_FOREIGN_KEY:
            case AlterTableQuery.DROP_PRIMARY_KEY:
                buffer.append(" DROP CONSTRAINT ").append(atq.getConstraintName());
                break;
            // Same shape as a foreign key in getSQLForCreateTable, with the ON DELETE rule taken
            // from getStringConstraint.
            case AlterTableQuery.ADD_FOREIGN_KEY:
                buffer.append(" ADD CONSTRAINT ").append(atq.getConstraintName()).append(" FOREIGN KEY ");
                setColumnNamesFromList(atq.getFKLocalColumns(), buffer);
                buffer.append(" REFERENCES ").append(getDBSpecificName(atq.getFKMasterTableName())).append(" ");
                setColumnNamesFromList(atq.getFKReferenceColumns(), buffer);
                buffer.append(" ").append(getStringConstraint(atq.getFKConstraint()));
                break;
            case AlterTableQuery.ADD_PRIMARY_KEY:
                buffer.append(" ADD CONSTRAINT ").append(atq.getConstraintName()).append(" PRIMARY KEY ");
                setColumnNamesFromList(atq.getPKColumns(), buffer);
                break;
            default:
                throw new QueryConstructionException("Unknown Operation Type : " + atq.getOperationType());
        }
        return buffer.toString();
    }

    /** The SET/DROP DEFAULT and SET/DROP NOT NULL parts of a modify-column operation, as getModifiedValues says. */
    protected void appendDefaultAndNullable(AlterTableQuery atq, String column, StringBuffer buffer) {
        if (atq.getModifiedValues()[3] == 1) {
            // A null default means DROP DEFAULT; otherwise getDefaultValue formats the value using
            // the operation's data type.
            buffer.append(", ALTER COLUMN ").append(column).append(atq.getDefaultValue() == null ? " DROP DEFAULT"
                    : " SET DEFAULT " + getDefaultValue(atq.getDataType(), atq.getDefaultValue()));
        }
        if (atq.getModifiedValues()[4] == 1) {
            // isNullable true drops NOT NULL and false sets it, e.g. ", ALTER COLUMN C SET NOT
            // NULL".
            buffer.append(", ALTER COLUMN ").append(column).append(atq.isNullable() ? " DROP NOT NULL" : " SET NOT NULL");
        }
    }

    protected String getCascadeString() {
        return "CASCADE";
    }

    /**
     * Writes the text before UNIQUE in getSQLForCreateTable; the trailing space is needed because
     * UNIQUE is appended right after it.
     */
    protected void addUniqueKeyName(StringBuffer buffer, String ukName) throws QueryConstructionException {
        buffer.append("CONSTRAINT ").append(ukName).append(" ");
    }

    /**
     * Defaults use the same formatting as values, so a Number default on a TIMESTAMP column
     * becomes a quoted timestamp string.
     */
    protected String getDefaultValue(String dataType, Object defVal) {
        return getValueString(dataType, defVal);
    }

    /**
     * Maps the metadata type names to ANSI types; names not listed, such as INTEGER, BIGINT or
     * BOOLEAN, pass through unchanged.
     */
    protected String getDBDataType(String dataType, int maxLength, boolean keyOrUnique) throws QueryConstructionException {
        if (dataType.equals("CHAR") || dataType.equals("NCHAR")) {
            // A maxLength of 0 or below falls back to 255, so ColumnDefinition's unset value -1
            // gives VARCHAR(255) and 40 gives VARCHAR(40).
            return "VARCHAR(" + (maxLength > 0 ? maxLength : 255) + ")";
        } else if (dataType.equals("TINYINT")) {
            return "SMALLINT";
        } else if (dataType.equals("DOUBLE")) {
            return "DOUBLE PRECISION";
        } else if (dataType.equals("DATETIME")) {
            return "TIMESTAMP";
        } else if (dataType.equals("SCHAR") || dataType.equals("SBLOB")) {
            return "BLOB";
        }
        return dataType;
    }

    /**
     * Writes a parenthesized, comma-separated list with each name mapped; the elements must be
     * Strings because of the cast, and an empty list gives ().
     */
    protected void setColumnNamesFromList(List columns, StringBuffer buffer) {
        buffer.append("(");
        for (int i = 0; i < columns.size(); i++) {
            buffer.append(i > 0 ? ", " : "").append(getDBSpecificName((String) columns.get(i)));
        }
        buffer.append(")");
    }

    /**
     * Codes 0 to 3 follow the same order as the names in ForeignKeyDefinition's CONSTRAINTS, e.g.
     * 1 gives ON DELETE CASCADE; any other code throws.
     */
    protected String getStringConstraint(int fkConstraint) throws QueryConstructionException {
        switch (fkConstraint) {
            case 0:
                return "ON DELETE NO ACTION";
            case 1:
                return "ON DELETE CASCADE";
            case 2:
                return "ON DELETE SET NULL";
            case 3:
                return "ON DELETE SET DEFAULT";
            default:
                throw new QueryConstructionException("Unknown foreign key constraint : " + fkConstraint);
        }
    }

    /**
     * Table and column are mapped separately, e.g. a dialect that quotes USER turns USER and ID
     * into "USER".ID.
     */
    private String getColumnString(String table, String column) {
        return getDBSpecificName(table) + "." + getDBSpecificName(column);
    }

    private void appendWhere(Criteria criteria, StringBuffer sb) throws QueryConstructionException {
        if (criteria != null) {
            sb.append(" WHERE ").append(getCriteriaString(criteria));
        }
    }

    /**
     * A node with an operator is written as its two sides inside parentheses, recursively, so
     * grouping is kept by parentheses rather than by SQL precedence, e.g. ((a AND b) OR c).
     */
    private String getCriteriaString(Criteria c) throws QueryConstructionException {
        if (c.getOperator() != null) {
            return "(" + getCriteriaString(c.getLeftCriteria()) + " " + c.getOperator() + " " + getCriteriaString(c.getRightCriteria()) + ")";
        }
        Column col = c.getColumn();
        String name = getColumnString(col.getTableAlias(), col.getColumnName());
        // The type lookup uses the table alias as a table name; when the alias names no known
        // table the type is null, and getValueString types the value by its Java class.
        String type = getDataType(col.getTableAlias(), col.getColumnName());
        Object value = c.getValue();
        switch (c.getComparator()) {
            case QueryConstants.EQUAL:
                // A null value turns EQUAL into IS NULL and NOT_EQUAL into IS NOT NULL, since a
                // comparison with NULL never matches in SQL.
                return name + (value == null ? " IS NULL" : " = " + getValueString(type, value));
            case QueryConstants.NOT_EQUAL:
                return name + (value == null ? " IS NOT NULL" : " <> " + getValueString(type, value));
            case QueryConstants.IN:
                // An array gives one literal per element and any other value a one-element list,
                // e.g. {1, 2} on an INTEGER column gives X IN (1, 2); an empty array gives IN ().
                Object[] values = value instanceof Object[] ? (Object[]) value : new Object[] {value};
                StringBuffer sb = new StringBuffer(name).append(" IN (");
                for (int i = 0; i < values.length; i++) {
                    sb.append(i > 0 ? ", " : "").append(getValueString(type, values[i]));
                }
                return sb.append(")").toString();
            default:
                throw new QueryConstructionException("Unsupported comparator : " + c.getComparator());
        }
    }

    /**
     * Returns null when either the table or the column is unknown to MetaDataUtil.
     */
    private static String getDataType(String table, String column) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column);
        return cd == null ? null : cd.getDataType();
    }

    /**
     * Formats one value as a SQL literal chosen by data type; anything not returned early is
     * wrapped in single quotes.
     */
    private static String getValueString(String dataType, Object value) {
        if (value == null) {
            return "NULL";
        }
        String str = String.valueOf(value);
        // Without a type, Numbers and Booleans are written raw, Dates are handled as TIMESTAMP and
        // everything else as CHAR.
        if (dataType == null) {
            if (value instanceof Number || value instanceof Boolean) {
                return str;
            }
            dataType = value instanceof Date ? "TIMESTAMP" : "CHAR";
        }
        if (dataType.equals("INTEGER") || dataType.equals("BIGINT") || dataType.equals("TINYINT")
                || dataType.equals("DECIMAL") || dataType.equals("DOUBLE") || dataType.equals("FLOAT")) {
            // Only text that BigDecimal can parse is left unquoted, so 42 stays 42 while 4x2 on an
            // INTEGER column falls through to '4x2'.
            if (isNumber(str.trim())) {
                return str.trim();
            }
        } else if (dataType.equals("BOOLEAN")) {
            // Accepts true and false in any case, and 1 and 0; any other text falls through and is
            // quoted.
            if (str.trim().equalsIgnoreCase("true") || str.trim().equals("1")) {
                return "true";
            } else if (str.trim().equalsIgnoreCase("false") || str.trim().equals("0")) {
                return "false";
            }
        } else if (value instanceof Number && (dataType.equals("TIMESTAMP") || dataType.equals("DATETIME"))) {
            str = new Timestamp(((Number) value).longValue()).toString();
        } else if (value instanceof Date && !(value instanceof Timestamp) && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time)) {
            str = new Timestamp(((Date) value).getTime()).toString();
        }
        // Single quotes are doubled so the literal stays closed, e.g. it's becomes 'it''s'.
        return "'" + str.replace("'", "''") + "'";
    }

    /**
     * BigDecimal accepts signs, decimal points and exponents such as -1.5E3, so those count as
     * numbers too.
     */
    private static boolean isNumber(String str) {
        try {
            new BigDecimal(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
