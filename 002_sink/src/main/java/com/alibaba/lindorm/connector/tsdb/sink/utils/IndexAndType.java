/*
 * Pairs a row position with its Flink logical type, so the sink can build a field getter for that
 * column. It is Serializable so it travels with the sink's schema, and two instances are equal
 * when both parts match.
 */
package com.alibaba.lindorm.connector.tsdb.sink.utils;

import java.io.Serializable;
import java.util.Objects;

import org.apache.flink.table.types.logical.LogicalType;

public class IndexAndType implements Serializable {
    int index;
    LogicalType logicalType;

    public IndexAndType(int index, LogicalType logicalType) {
        this.index = index;
        this.logicalType = logicalType;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Index and type feed equals and hashCode, so changing them on an instance already used as a
     * map key, as in the fields map, breaks lookups of that key.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public LogicalType getLogicalType() {
        return logicalType;
    }

    public void setLogicalType(LogicalType logicalType) {
        this.logicalType = logicalType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IndexAndType)) return false;
        IndexAndType that = (IndexAndType) o;
        return index == that.index &&
                logicalType.equals(that.logicalType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, logicalType);
    }

    @Override
    public String toString() {
        return "IndexAndType{" +
                "index=" + index +
                ", logicalType=" + logicalType +
                '}';
    }
}
