/*
 * Untyped holder for the values a column allows: a from/to bound pair, an explicit value list and
 * a pattern; ColumnDefinition carries one, and the fields have no meaning beyond their getters and
 * setters.
 */
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class AllowedValues {

    private Object fromVal;
    private Object toVal;
    private List valueList;
    private Object pattern;

    public Object getFromVal() {
        return fromVal;
    }

    public void setFromVal(Object fromVal) {
        this.fromVal = fromVal;
    }

    public Object getToVal() {
        return toVal;
    }

    public void setToVal(Object toVal) {
        this.toVal = toVal;
    }

    public List getValueList() {
        return valueList;
    }

    public void setValueList(List valueList) {
        this.valueList = valueList;
    }

    public Object getPattern() {
        return pattern;
    }

    public void setPattern(Object pattern) {
        this.pattern = pattern;
    }
}
