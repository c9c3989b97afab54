/*
 * Base contract for queries that expose a Range of rows.
 */
package com.adventnet.ds.query;

public interface Query {
    Range getRange();
}
