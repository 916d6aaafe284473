/*
 * Defines the connector identifier and the column names and prefixes the sink uses to classify
 * schema columns.
 */
package com.alibaba.lindorm.connector.tsdb.sink;

public class LindormTSDBConstants {

    public static final String IDENTIFIER = "lindormtsdb";

    public static final String TABLE_FILED_NAME = "table";

    public static final String TIMESTAMP_FIELD_NAME = "timestamp";

    public static final String FIELD_PREFIX = "field_";

    public static final String TAG_PREFIX = "tag_";

}
