/*
 * Comparator and join-type codes; the two sets overlap, so NOT_EQUAL equals LEFT_JOIN.
 */
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int IN = 8;

    int LEFT_JOIN = 1;
    int INNER_JOIN = 2;
}
