/*
 * Maps each RowData to a TSDB Record by reading the table name, timestamp, tags and fields at the
 * positions held in LindormTSDBSchema, then sends it with the client built in open. open must run
 * first, since it creates the client, the shared exceptionRef and the PutCallback that async
 * writes report to. Both write paths only store a failure in exceptionRef, and invoke,
 * snapshotState and close are where a stored failure becomes an exception. With ignoreErrorData
 * set no failure is stored, and with debug also off most error logging is skipped.
 */
package com.alibaba.lindorm.connector.tsdb.sink;

import com.alibaba.fastjson.JSON;
import com.alibaba.lindorm.connector.tsdb.sink.utils.ExceptionHolder;
import com.alibaba.lindorm.connector.tsdb.sink.utils.IndexAndType;
import com.alibaba.lindorm.connector.tsdb.sink.utils.PutCallback;
import com.aliyun.lindorm.tsdb.client.ClientOptions;
import com.aliyun.lindorm.tsdb.client.LindormTSDBClient;
import com.aliyun.lindorm.tsdb.client.LindormTSDBFactory;
import com.aliyun.lindorm.tsdb.client.SchemaPolicy;
import com.aliyun.lindorm.tsdb.client.exception.LindormTSDBException;
import com.aliyun.lindorm.tsdb.client.model.Record;
import com.aliyun.lindorm.tsdb.client.model.WriteResult;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.data.binary.BinaryStringData;
import org.apache.flink.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes each incoming row (cast to RowData) as one Lindorm TSDB record, synchronously or through
 * the client's async write. A write failure is stored in exceptionRef and is thrown when the next
 * row arrives, at the next checkpoint or at close.
 */
public class LindormTSDBSinkFunction<T> extends RichSinkFunction<T> implements CheckpointedFunction, ExceptionHolder {
    private static final Logger LOG = LoggerFactory.getLogger(LindormTSDBSinkFunction.class);
    /**
     * Transient, so it is not serialized with the function and exists only after open.
     */
    private transient LindormTSDBClient tsdb;
    /**
     * Serialized with the function; read on every row for the sync, ignore-error and debug
     * switches.
     */
    private LindormTSDBOptions options;
    /**
     * Row positions and logical types for table, timestamp, tags and fields; every serdeToPoint
     * call reads it.
     */
    private LindormTSDBSchema tableSchema;
    /**
     * Holds the latest write failure. It is written by invoke's sync path and by PutCallback, and
     * read by invoke, snapshotState and close; the atomic reference makes a value set on one
     * thread visible to reads on another.
     */
    private transient AtomicReference<Exception> exceptionRef;
    protected transient PutCallback callback;

    public LindormTSDBSinkFunction(LindormTSDBOptions options, LindormTSDBSchema tableSchema) {
        this.options = options;
        this.tableSchema = tableSchema;
    }

    /**
     * Returns the stored failure without clearing it, so once one is set every later row,
     * checkpoint and close throws. Fails with NullPointerException before open, since exceptionRef
     * is created there.
     */
    public Exception getExceptionRef() {
        return exceptionRef.get();
    }

    /**
     * Overwrites any earlier failure, so only the last one is kept and thrown.
     */
    public void setExceptionRef(Exception e) {
        this.exceptionRef.set(e);
    }

    public void open(Configuration parameters) throws Exception {
        try {
            super.open(parameters);
            // Created here because transient fields are null after deserialization; it starts
            // empty.
            exceptionRef = new AtomicReference<>(null);
            // The callback holds this sink as its ExceptionHolder, so async failures land in
            // exceptionRef.
            callback = new PutCallback(this, options.isDebug(), options.isIgnoreErrorData(), options.getUrl());

            ClientOptions.Builder configBuilder =
                    ClientOptions.newBuilder(options.getUrl())
                            .setBatchSize(options.getBatchSize())
                            .setConnectTimeoutMs(options.getConnectTimeoutMs())
                            .setDefaultDatabase(options.getDefaultDatabase())
                            .setMaxRetries(options.getMaxRetries());
            // Matched case-insensitively: "none" and "strong" pick their policies and any other
            // string picks WEAK, so "Strong" gives STRONG and "strict" gives WEAK.
            if (options.getSchemaPolicy().toLowerCase().equals("none")) {
                configBuilder.setSchemaPolicy(SchemaPolicy.NONE);
            } else if (options.getSchemaPolicy().toLowerCase().equals("strong")) {
                configBuilder.setSchemaPolicy(SchemaPolicy.STRONG);
            } else {
                configBuilder.setSchemaPolicy(SchemaPolicy.WEAK);
            }
            // set credentials only when both username and password are given
            if (options.getPassword().isPresent() && options.getUsername().isPresent()) {
                configBuilder.setPassword(options.getPassword().get())
                        .setUsername(options.getUsername().get());
            }

            // From here to the end of the try block, options names the built ClientOptions and
            // hides the field; the catch block still sees the field.
            ClientOptions options = configBuilder.build();
            tsdb = LindormTSDBFactory.connect(options);
            LOG.info("Lindorm server url: " + options.getUrl());
            LOG.info("Lindorm client connect success");
            // The version is fetched through the new client, so a failure here is rewrapped by the
            // catch like a connect failure.
            LOG.info("Current Lindorm server version: " + tsdb.getServerVersion().getFullRevision());
        } catch (Exception exception) {
            // Any failure in open, including one from super.open, is rethrown with the configured
            // URL in the message and the original as cause.
            throw new Exception(String.format("Connection URL: %s, Exception: \n %s", options.getUrl(), exception.getMessage()),
                    exception);
        }
    }

    public void invoke(T value, SinkFunction.Context context) {
        // A failure stored by an earlier write fails this row before it is converted or written,
        // so the row that surfaces the error is not sent.
        if (getExceptionRef() != null) {
            throw new RuntimeException(getExceptionRef());
        }
        Record point = serdeToPoint((RowData) value);

        // Rows with no fields, for example when every field column is null, are dropped without
        // any log.
        if (point == null || point.getFields().size() <= 0) {
            return;
        }

        // Even in sync mode a failure is only stored, so this call returns normally and the next
        // row, checkpoint or close throws it.
        if (options.isSync()) {
            try {
                WriteResult writeResult = tsdb.writeSync(Collections.singletonList(point));
                if (!writeResult.isSuccessful() && !options.isIgnoreErrorData()) {
                    // An unsuccessful result is not logged here; it is only recorded, and dropped
                    // entirely when ignoreErrorData is set.
                    setExceptionRef( new Exception("Connection URL: " + options.getUrl() + ", Write failed :" + JSON.toJSON(point)));
                }
            } catch (Exception e) {
                // Logging runs when errors are not ignored or debug is on; a LindormTSDBException
                // also logs its error code and SQL state.
                if (e instanceof LindormTSDBException) {
                    LindormTSDBException ex = (LindormTSDBException) e;
                    if (!options.isIgnoreErrorData() || options.isDebug()) {
                        LOG.error("errorCode: " + ex.getCode());
                        LOG.error("sqlstate: " + ex.getSqlstate());
                        LOG.error("message: " + String.format("Connection URL: %s, Exception: \n %s", options.getUrl(), ex.getMessage()));
                    }
                } else {
                    if (!options.isIgnoreErrorData() || options.isDebug()) {
                        LOG.error(String.format("Connection URL: %s, Exception: \n %s", options.getUrl(), e.getMessage()));
                        e.printStackTrace();
                    }
                }
                // Recording depends only on ignoreErrorData, not on debug.
                if (!options.isIgnoreErrorData()) {
                    setExceptionRef(new Exception("Connection URL: " + options.getUrl() + ", Write failed :" + JSON.toJSON(point)));
                }
            }
        } else {
            // The result arrives later through callback, which stores any failure in exceptionRef.
            tsdb.write(point, this.callback);
        }
        // In async mode this logs the record after handing it to the client, before the write is
        // known to have completed.
        if (options.isDebug()) {
            LOG.info(JSON.toJSON(point).toString());
        }
    }

    /**
     * Builds the record in a fixed order: table, then timestamp, tags and fields, and it passes
     * the table name on so that a field named "table" can take it. Exceptions from the helpers
     * (bad timestamp type, null tag, unsupported field type) are not caught in invoke, so they
     * fail the task at once rather than going through exceptionRef.
     */
    public Record serdeToPoint(RowData row) {
        if (options.isDebug()) {
            LOG.info(row.toString());
        }

        String table = parseTable(row);
        long timestamp = parseTimestamp(row);
        Record.Builder builder = Record.table(table);
        builder.time(timestamp);
        parseTags(row, builder);
        parseFields(row, builder, table);
        return builder.build(false);
    }

    private String parseTable(RowData row) {
        // A blank configured name means each row's table column picks the table, so rows can
        // target different tables; a row whose table column holds cpu goes to table cpu.
        if (StringUtils.isNullOrWhitespaceOnly(tableSchema.getTableName())) {
            return row.getString(tableSchema.getTableIdx().getIndex()).toString();
        }
        return tableSchema.getTableName();
    }

    private long parseTimestamp(RowData row) {
        Object t = getGetter(tableSchema.getTimestampIdx()).getFieldOrNull(row);
        // TimestampData becomes epoch milliseconds through java.sql.Timestamp, losing
        // sub-millisecond precision: one second after the epoch gives 1000.
        if (t instanceof TimestampData) {
            return ((TimestampData) t).toTimestamp().getTime();
        }
        // Numbers are used as they are, and longValue truncates fractions: 1500.9 gives 1500.
        if (t instanceof Number) {
            return ((Number) t).longValue();
        }
        // Reached for null and for any other type; the message names the configured logical type.
        throw new RuntimeException("timestamp type illegal " + tableSchema.getTimestampIdx().getLogicalType());
    }

    private void parseFields(RowData row, Record.Builder builder, String table) {
        for (Map.Entry<IndexAndType, String> entry : tableSchema.getFieldsIdxMap().entrySet()) {
            String fieldName = entry.getValue();
            // A field configured with the name "table" is written under the row's table name, so
            // in a row for table cpu it becomes field cpu.
            if (fieldName.equals("table")) {
                fieldName = table;
            }
            Object fieldValue = getGetter(entry.getKey()).getFieldOrNull(row);
            // A null value leaves the field out of the record instead of writing a null.
            if (fieldValue == null) {
                continue;
            }
            // Only these runtime classes are accepted; Integer, Float, Short, decimal and
            // timestamp values reach the else branch and throw.
            if (fieldValue instanceof Double) {
                builder.addField(fieldName, (double) fieldValue);
            } else if (fieldValue instanceof BinaryStringData) {
                builder.addField(fieldName, fieldValue.toString());
            } else if (fieldValue instanceof Boolean) {
                builder.addField(fieldName, (boolean) fieldValue);
            } else if (fieldValue instanceof Long) {
                builder.addField(fieldName, (long) fieldValue);
            } else if (fieldValue instanceof String) {
                builder.addField(fieldName, (String) fieldValue);
            } else if (fieldValue instanceof Byte) {
                // A TINYINT byte is widened to short with its sign kept: -5 stays -5.
                builder.addField(fieldName, (short)(byte) fieldValue);
            } else {
                throw new IllegalStateException("Unexpected type for field" + fieldName + " : " + fieldValue);
            }
        }
    }

    private void parseTags(RowData row, Record.Builder builder) {
        // parse tag key/value
        Map<String, String> tags = new TreeMap<String, String>();
        // TreeMap keeps tags sorted by key; if two positions share a key, only the value put last
        // is kept.
        for (Map.Entry<Integer, String> entry : tableSchema.getTagsIdxMap().entrySet()) {
            int idx = entry.getKey();
            String tagKey = entry.getValue();
            // Every tag column is read with getString, and a null tag fails the whole row.
            StringData rawTagValue = row.getString(idx);
            if (rawTagValue == null) {
                throw new IllegalStateException("the tag value is null for tag key:" + tagKey);
            }
            String tagValue = rawTagValue.toString();
            tags.put(tagKey, tagValue);
        }
        builder.tag(tags);
    }

    private RowData.FieldGetter getGetter(IndexAndType indexAndType) {
        // Builds a new getter on every call; it returns Flink's internal value for the logical
        // type, such as StringData for strings and TimestampData for timestamps.
        return RowData.createFieldGetter(indexAndType.getLogicalType(), indexAndType.getIndex());
    }

    /**
     * Shutdown errors are logged, not rethrown. A write failure recorded by then, such as one of
     * the rows shutdown flushes, fails the job.
     */
    public void close() {
        // Skipped when open failed before connecting, so in that case no stored failure is thrown
        // either.
        if (this.tsdb != null) {
            try {
                this.tsdb.shutdown();
            } catch (Exception e) {
                LOG.error("tsdb close error ", e);
            }
            if (getExceptionRef() != null) {
                throw new RuntimeException(getExceptionRef());
            }
        }

    }

    public void snapshotState(FunctionSnapshotContext functionSnapshotContext) throws Exception {
        // Buffered async writes are sent at each checkpoint; a failure recorded by then fails the
        // checkpoint, so the rows are replayed after a restore.
        this.tsdb.flush();
        if (getExceptionRef() != null) {
            throw getExceptionRef();
        }
    }

    /**
     * No Flink state is kept or restored; CheckpointedFunction is implemented only for the flush
     * and check in snapshotState.
     */
    public void initializeState(FunctionInitializationContext functionInitializationContext) throws Exception {
    }
}
