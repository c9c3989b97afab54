/*
 * Builds a filter tree. A leaf compares one column with a value using a QueryConstants comparator,
 * while and/or wrap this tree and another in a new node joined by an operator string, leaving both
 * operands unchanged. Operator nodes have a null column, so readers test getColumn or getOperator
 * for null to tell nodes from leaves.
 */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Arrays;

public class Criteria implements Serializable {

    private Column column;
    private Object value;
    private int comparator;
    private Criteria left;
    private Criteria right;
    /**
     * Null in leaves; only the private node constructor sets it.
     */
    private String operator;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(this, "AND", criteria);
    }

    public Criteria or(Criteria criteria) {
        return new Criteria(this, "OR", criteria);
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    public String getOperator() {
        return operator;
    }

    public String toString() {
        if (operator != null) {
            return "(" + left + " " + operator + " " + right + ")";
        }
        // Array values print as lists, so an IN leaf on T.ID with {1, 2} reads (T.ID IN [1, 2]);
        // comparators other than the three known ones print as their number.
        String val = value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
        String op = comparator == QueryConstants.EQUAL ? "=" : comparator == QueryConstants.NOT_EQUAL ? "<>"
                : comparator == QueryConstants.IN ? "IN" : "comparator " + comparator;
        return "(" + column + " " + op + " " + val + ")";
    }
}
