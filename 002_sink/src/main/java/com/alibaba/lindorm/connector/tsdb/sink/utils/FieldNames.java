package com.alibaba.lindorm.connector.tsdb.sink.utils;

import java.util.Arrays;
import java.util.List;

/**
 * The column names of a table, by position.
 */
public class FieldNames {
    private final List<String> names;

    public FieldNames(String[] names) {
        this.names = Arrays.asList(names);
    }

    /** The position of the column, or -1 when there is none of that name. */
    public int getFieldIndex(String name) {
        return names.indexOf(name);
    }

    public int length() {
        return names.size();
    }

    public String get(int i) {
        return names.get(i);
    }
}
