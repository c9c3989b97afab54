/*
 * Immutable window of rows given by a start index and a count; for example, Range(20, 10) prints
 * as Range[start=20, count=10].
 */
package com.adventnet.ds.query;

public class Range {

    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }

    public String toString() {
        return "Range[start=" + startIndex + ", count=" + numberOfObjects + "]";
    }
}
