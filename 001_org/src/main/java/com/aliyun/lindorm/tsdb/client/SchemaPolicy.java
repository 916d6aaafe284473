package com.aliyun.lindorm.tsdb.client;

/**
 * How strictly the server checks written rows against the table's schema. Sent to the server as
 * the connection property "schemaPolicy".
 */
public enum SchemaPolicy {
    STRONG,
    WEAK,
    NONE
}
