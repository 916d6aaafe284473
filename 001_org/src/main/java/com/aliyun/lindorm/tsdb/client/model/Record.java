/*
 * Holds one row for the client: table name, epoch-millisecond time, tag values as strings and
 * typed field values. Builder fills insertion-ordered maps, and that order later becomes the
 * INSERT column order, so records built with the same names in the same order share one statement.
 */
package com.aliyun.lindorm.tsdb.client.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a table: its time in epoch milliseconds, its tags and its fields.
 */
public class Record {
    private final String table;
    private final long time;
    private final Map<String, String> tags;
    private final Map<String, Object> fields;

    private Record(String table, long time, Map<String, String> tags, Map<String, Object> fields) {
        this.table = table;
        this.time = time;
        this.tags = tags;
        this.fields = fields;
    }

    public static Builder table(String table) {
        return new Builder(table);
    }

    public String getTable() {
        return table;
    }

    public long getTime() {
        return time;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    /** Builder of {@link Record}. */
    public static class Builder {
        private final String table;
        /**
         * Left at 0 unless time is called.
         */
        private long time;
        private final Map<String, String> tags = new LinkedHashMap<>();
        private final Map<String, Object> fields = new LinkedHashMap<>();

        private Builder(String table) {
            this.table = table;
        }

        public Builder time(long time) {
            this.time = time;
            return this;
        }

        /**
         * Adds the given tags to those already set; a repeated key takes the new value but keeps
         * its first position.
         */
        public Builder tag(Map<String, String> tags) {
            this.tags.putAll(tags);
            return this;
        }

        /**
         * Each overload boxes its argument, so the field reaches setObject as a Double, String,
         * Boolean, Long or Short.
         */
        public Builder addField(String name, double value) {
            fields.put(name, value);
            return this;
        }

        public Builder addField(String name, String value) {
            fields.put(name, value);
            return this;
        }

        public Builder addField(String name, boolean value) {
            fields.put(name, value);
            return this;
        }

        public Builder addField(String name, long value) {
            fields.put(name, value);
            return this;
        }

        public Builder addField(String name, short value) {
            fields.put(name, value);
            return this;
        }

        /** With {@code validate}, a record with no fields is refused. */
        public Record build(boolean validate) {
            // Without validate, a record with no fields is still built, and its INSERT names only
            // time and tags.
            if (validate && fields.isEmpty()) {
                throw new IllegalArgumentException("Record of table " + table + " has no fields");
            }
            return new Record(table, time, tags, fields);
        }
    }
}
