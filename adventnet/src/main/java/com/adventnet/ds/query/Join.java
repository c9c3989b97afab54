/*
 * Describes a join from a base table to a referenced table, with a QueryConstants join type. The
 * base and referenced column arrays are paired by position. The arrays are stored and returned
 * exactly as passed, so later changes a caller makes to them show through in the getters and in
 * toString.
 */
package com.adventnet.ds.query;

import java.util.Arrays;

public class Join {

    private final String baseTableName;
    private final String referencedTableName;
    private final String[] baseTableColumns;
    private final String[] referencedTableColumns;
    private final int joinType;

    public Join(String baseTableName, String referencedTableName, String[] baseTableColumns,
            String[] referencedTableColumns, int joinType) {
        this.baseTableName = baseTableName;
        this.referencedTableName = referencedTableName;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
        this.joinType = joinType;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public String getReferencedTableName() {
        return referencedTableName;
    }

    public String[] getBaseTableColumns() {
        return baseTableColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedTableColumns;
    }

    public int getJoinType() {
        return joinType;
    }

    public String toString() {
        // Types other than INNER_JOIN and LEFT_JOIN print as their number, so a join of type 5
        // from A on X to B on Y prints as type 5 JOIN A[X] -> B[Y].
        return (joinType == QueryConstants.INNER_JOIN ? "INNER" : joinType == QueryConstants.LEFT_JOIN ? "LEFT" : "type " + joinType)
                + " JOIN " + baseTableName + Arrays.toString(baseTableColumns) + " -> " + referencedTableName
                + Arrays.toString(referencedTableColumns);
    }
}
