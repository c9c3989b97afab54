/*
 * Checked exception that pairs a message with the underlying exception that caused it.
 */
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {

    public MetaDataException(String message, Exception cause) {
        super(message, cause);
    }
}
