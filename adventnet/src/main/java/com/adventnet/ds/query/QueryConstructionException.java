/*
 * Checked exception that carries only a message.
 */
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {

    public QueryConstructionException(String message) {
        super(message);
    }
}
