/*
 * Turns records into parameterised INSERT statements and runs them over one JDBC connection.
 * writeSync writes directly. write collects records per callback in buffer and, once batchSize
 * have gathered, hands each callback's list to one worker thread, which calls writeSync and then
 * the callback. flush pushes whatever waits and blocks until the worker has run everything queued
 * before it. shutdown flushes, stops the worker and closes the connection, so it must come last.
 */
package com.aliyun.lindorm.tsdb.client;

import com.aliyun.lindorm.tsdb.client.exception.LindormTSDBException;
import com.aliyun.lindorm.tsdb.client.model.Record;
import com.aliyun.lindorm.tsdb.client.model.Version;
import com.aliyun.lindorm.tsdb.client.model.WriteResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.calcite.avatica.AvaticaSpecificDatabaseMetaData;
import org.apache.calcite.avatica.Meta.DatabaseProperty;

/**
 * Writes records over one connection, each as an INSERT of its time, tags and fields. Records given
 * to {@link #write} wait until batchSize of them are there, or until {@link #flush}, and are then
 * written off the caller's thread.
 */
public class LindormTSDBClient {
    private final Connection connection;
    private final int batchSize;
    /**
     * One worker thread runs batches one after another in the order submitted, which flush relies
     * on.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Waiting records by the callback that hears about them; guarded by itself. */
    private final Map<Callback, List<Record>> buffer = new LinkedHashMap<>();
    /**
     * Counts records across all callbacks in buffer; reset to zero each time the buffer is handed
     * over.
     */
    private int buffered;

    LindormTSDBClient(Connection connection, int batchSize) {
        this.connection = connection;
        this.batchSize = batchSize;
    }

    public Version getServerVersion() {
        try {
            Properties properties = connection.getMetaData()
                    .unwrap(AvaticaSpecificDatabaseMetaData.class).getRemoteAvaticaProperties();
            return new Version(properties.getProperty(DatabaseProperty.GET_DATABASE_PRODUCT_VERSION.name()));
        } catch (SQLException e) {
            throw new LindormTSDBException(e);
        }
    }

    /** Writes the records as one batch; successful when every row was written. */
    public synchronized WriteResult writeSync(List<Record> records) {
        // Records whose SQL text matches (same table, same tag and field names in the same order)
        // share one statement and one batch; an empty list runs nothing and counts as successful.
        Map<String, PreparedStatement> statements = new LinkedHashMap<>();
        try {
            for (Record record : records) {
                String sql = insertSql(record);
                PreparedStatement statement = statements.get(sql);
                if (statement == null) {
                    statement = connection.prepareStatement(sql);
                    statements.put(sql, statement);
                }
                // Parameters follow insertSql's column order: time first, then tags, then fields,
                // each in its map's iteration order.
                int i = 1;
                statement.setTimestamp(i++, new Timestamp(record.getTime()));
                for (String tag : record.getTags().values()) {
                    statement.setString(i++, tag);
                }
                for (Object field : record.getFields().values()) {
                    statement.setObject(i++, field);
                }
                statement.addBatch();
            }
            boolean successful = true;
            for (PreparedStatement statement : statements.values()) {
                // A row counts as written when its update count is 1 or SUCCESS_NO_INFO; any other
                // count makes the whole result unsuccessful but does not stop the remaining
                // statements from executing.
                for (int count : statement.executeBatch()) {
                    successful &= count == 1 || count == Statement.SUCCESS_NO_INFO;
                }
            }
            return new WriteResult(successful);
        } catch (SQLException e) {
            throw new LindormTSDBException(e);
        } finally {
            // Statements are closed whether the batches succeeded or threw.
            for (PreparedStatement statement : statements.values()) {
                try {
                    statement.close();
                } catch (SQLException ignored) {
                    // the statement is gone with its connection
                }
            }
        }
    }

    /**
     * For table cpu with tag host and field usage this yields INSERT INTO "cpu" ("time", "host",
     * "usage") VALUES (?, ?, ?).
     */
    private static String insertSql(Record record) {
        List<String> columns = new ArrayList<>();
        columns.add(quote("time"));
        record.getTags().keySet().forEach(tag -> columns.add(quote(tag)));
        record.getFields().keySet().forEach(field -> columns.add(quote(field)));
        return "INSERT INTO " + quote(record.getTable()) + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
    }

    /**
     * Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b".
     */
    private static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    /** Buffers the record; once batchSize records wait, they are written off this thread. */
    public void write(Record record, Callback callback) {
        synchronized (buffer) {
            buffer.computeIfAbsent(callback, c -> new ArrayList<>()).add(record);
            if (++buffered >= batchSize) {
                submitBuffered();
            }
        }
    }

    /**
     * Called only while holding the buffer lock. Each task keeps its callback's list object, and
     * clear only drops the map entries, so the tasks keep their records and the next write starts
     * a fresh list.
     */
    private void submitBuffered() {
        for (Map.Entry<Callback, List<Record>> entry : buffer.entrySet()) {
            Callback callback = entry.getKey();
            List<Record> records = entry.getValue();
            // Runs on the worker thread, which is also where the callback runs; an exception from
            // writeSync goes to the callback with a null result instead of propagating.
            executor.execute(() -> {
                WriteResult result;
                try {
                    result = writeSync(records);
                } catch (Exception e) {
                    callback.onCompletion(null, records, e);
                    return;
                }
                callback.onCompletion(result, records, null);
            });
        }
        buffer.clear();
        buffered = 0;
    }

    /** Writes what waits and returns once it is written. */
    public void flush() {
        Future<?> written;
        synchronized (buffer) {
            submitBuffered();
            // This empty task is queued behind every batch submitted so far, so waiting on it
            // waits for all of them; queuing it under the lock keeps a concurrent write from
            // submitting ahead of it.
            written = executor.submit(() -> { });
        }
        try {
            written.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException("Interrupted while flushing", e);
        }
    }

    /** Flushes, then closes the connection. */
    public void shutdown() {
        flush();
        executor.shutdown();
        try {
            connection.close();
        } catch (SQLException e) {
            throw new LindormTSDBException(e);
        }
    }
}
