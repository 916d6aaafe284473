/*
 * Runs the lindormtsdb sink inside a streaming Flink TableEnvironment against a local Avatica HTTP
 * server over H2, where a sensor table is created through JDBC. Each test declares sink tables
 * through sink(), which also makes a matching datagen source, runs an INSERT and then either
 * matches the failure text or reads sensor rows back over the shared JDBC connection. The server,
 * connection, environment and table counter are static, set up once in start() and closed in
 * stop(). All tests write into the one sensor table, so each filters by its own host value.
 */
package com.alibaba.lindorm.connector.tsdb.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.avatica.remote.Driver;
import org.apache.calcite.avatica.server.HttpServer;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.util.ExceptionUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.tsdb.TsdbServer;

public class LindormTSDBSinkTest {
    private static HttpServer server;
    private static Connection connection;
    private static TableEnvironment tEnv;
    /**
     * Gives each created table a unique name t0, t1 and so on, since every test shares one
     * environment.
     */
    private static int tables;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 takes a free port; url() and the JDBC URL below read it back through getPort().
        server = TsdbServer.start(0, Driver.Serialization.PROTOBUF);
        connection = DriverManager.getConnection("jdbc:avatica:remote:url=http://localhost:" + server.getPort()
                + ";serialization=protobuf", "sa", "");
        // The sinks declare tag_host, field_usage and so on, and rows() reads host, usage and the
        // rest, so the tests expect the prefixes to be dropped and `timestamp` to fill time.
        connection.createStatement().execute(
                "CREATE TABLE sensor (time TIMESTAMP, host VARCHAR, usage DOUBLE, msg VARCHAR, up BOOLEAN, n BIGINT)");
        tEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode());
    }

    @AfterClass
    public static void stop() throws Exception {
        connection.close();
        server.stop();
    }

    /** Creates a sink table and a datagen table of the same columns; returns the sink's name. */
    private static String sink(String columns, String options) {
        String name = "t" + tables++;
        tEnv.executeSql("CREATE TABLE " + name + " (" + columns + ") WITH ('connector' = 'lindormtsdb', "
                + "'username' = 'sa', 'password' = '', " + options + ")");
        // LIKE with EXCLUDING OPTIONS copies the columns but not the connector options; at 10 rows
        // and 5 per second a job fed from it runs about two seconds.
        tEnv.executeSql("CREATE TABLE src_" + name + " WITH ('connector' = 'datagen', 'number-of-rows' = '10', "
                + "'rows-per-second' = '5') LIKE " + name + " (EXCLUDING OPTIONS)");
        return name;
    }

    private static String url() {
        return "'url' = 'http://localhost:" + server.getPort() + "'";
    }

    private static void run(String sql) throws Exception {
        // await() blocks until the job ends, so a failing job surfaces as an exception here.
        tEnv.executeSql(sql).await();
    }

    private static String failure(String sql) {
        try {
            run(sql);
        } catch (Exception e) {
            // The stringified form includes the whole cause chain, so messages of nested causes
            // can be matched.
            return ExceptionUtils.stringifyException(e);
        }
        fail("no failure: " + sql);
        // Unreachable because fail() throws, but the method still needs a return.
        return null;
    }

    private static List<String> rows(String where) throws Exception {
        List<String> rows = new ArrayList<>();
        ResultSet rs = connection.createStatement().executeQuery(
                "SELECT time, usage, msg, up, n FROM sensor WHERE " + where + " ORDER BY time");
        while (rs.next()) {
            // Timestamps become epoch milliseconds, and getObject gives null for SQL NULL, which
            // concatenation prints as "null".
            rows.add(rs.getTimestamp(1).getTime() + "," + rs.getObject(2) + "," + rs.getObject(3) + ","
                    + rs.getObject(4) + "," + rs.getObject(5));
        }
        return rows;
    }

    @Test
    public void tableDefinitionIsCheckedWhenUsed() {
        String good = "`timestamp` TIMESTAMP(3), tag_host STRING, field_usage DOUBLE";
        // Each case holds the columns, the options and a fragment of the expected failure; the
        // failure is looked for on INSERT, not on CREATE TABLE.
        String[][] cases = {
            {good, "'url' = 'localhost:8242', 'table' = 'sensor'", "url should start with http or https"},
            {good, url() + ", 'table' = 'sensor', 'schemaPolicy' = 'loose'", "Schema policy can only be"},
            {good, url(), "table should be defined parameter or in the table schema."},
            {"tag_host STRING, field_usage DOUBLE", url() + ", 'table' = 'sensor'", "timestamp should be defined"},
            {good + ", other INT", url() + ", 'table' = 'sensor'", "Unknown field type:other"},
            {"`timestamp` BIGINT, tag_host STRING", url() + ", 'table' = 'sensor'", "Please use `field_`"},
            {"`timestamp` BIGINT, field_usage DOUBLE", url() + ", 'table' = 'sensor'", "Please use `tag_`"},
            {good + ", field_n INT", url() + ", 'table' = 'sensor'", "Unsupported type INTEGER"},
            {good, "'table' = 'sensor'", "Missing required options are:\n\nurl"},
            {good, url() + ", 'table' = 'sensor', 'batchsize' = '1'", "Unsupported options:\n\nbatchsize"},
        };
        for (String[] c : cases) {
            String name = sink(c[0], c[1]);
            String message = failure("INSERT INTO " + name + " SELECT * FROM src_" + name);
            assertTrue(message, message.contains(c[2]));
        }
        // Built by hand because sink() always sets both username and password.
        String name = "t" + tables++;
        tEnv.executeSql("CREATE TABLE " + name + " (" + good + ") WITH ('connector' = 'lindormtsdb', "
                + url() + ", 'table' = 'sensor', 'username' = 'sa')");
        String message = failure("INSERT INTO " + name + " VALUES (TIMESTAMP '2026-01-01 00:00:00', 'h', 1.0)");
        assertTrue(message, message.contains("Either all or none of username and password"));
    }

    @Test
    public void rowsAreWritten() throws Exception {
        String async = sink("`timestamp` TIMESTAMP(3), tag_host STRING, field_usage DOUBLE, field_msg STRING, "
                + "field_up BOOLEAN, field_n BIGINT", url() + ", 'table' = 'sensor'");
        run("INSERT INTO " + async + " VALUES (TIMESTAMP '2026-01-01 00:00:00', 'async', 0.5, 'ok', true, 7), "
                + "(TIMESTAMP '2026-01-01 00:00:01', 'async', CAST(NULL AS DOUBLE), CAST(NULL AS STRING), "
                + "CAST(NULL AS BOOLEAN), CAST(NULL AS BIGINT)), "
                + "(TIMESTAMP '2026-01-01 00:00:02', 'async', CAST(NULL AS DOUBLE), 'x', false, 8)");
        List<String> rows = rows("host = 'async'");
        // The second row has every field NULL and is expected to be skipped, while the third keeps
        // its NULL usage and is stored, giving two rows.
        assertEquals(2, rows.size());
        assertEquals("1767225600000,0.5,ok,true,7", rows.get(0));
        assertEquals("1767225602000,null,x,false,8", rows.get(1));

        // This sink has no table option and takes the table name from each row's `table` column,
        // with the time as BIGINT milliseconds.
        String sync = sink("`table` STRING, `timestamp` BIGINT, tag_host STRING, field_usage DOUBLE",
                url() + ", 'sync' = 'true'");
        run("INSERT INTO " + sync + " VALUES ('sensor', CAST(1767225600000 AS BIGINT), 'sync', 1.5)");
        // The BIGINT time reads back unchanged, and the fields the row lacks come back null.
        assertEquals("[1767225600000,1.5,null,null,null]", rows("host = 'sync'").toString());

        String message = failure("INSERT INTO " + sync + " VALUES ('sensor', CAST(1 AS BIGINT), CAST(NULL AS STRING), 1.0)");
        // A NULL tag value fails the job rather than being skipped.
        assertTrue(message, message.contains("the tag value is null for tag key:host"));
    }

    @Test
    public void refusedWritesFailTheJobUnlessIgnored() throws Exception {
        String columns = "`timestamp` BIGINT, tag_host STRING, field_usage DOUBLE";
        // No table named missing exists in H2, so every write is refused; with sync the error
        // reads "Write failed".
        String sync = sink(columns, url() + ", 'table' = 'missing', 'sync' = 'true'");
        String message = failure("INSERT INTO " + sync + " SELECT * FROM src_" + sync);
        assertTrue(message, message.contains("Write failed"));

        String async = sink(columns, url() + ", 'table' = 'missing', 'batchSize' = '1'");
        message = failure("INSERT INTO " + async + " SELECT * FROM src_" + async);
        // With batchSize 1 each row is flushed at once, and the message carries H2's error code
        // and SQL state as passed on by the server.
        assertTrue(message, message.contains("Error 42102 (42S02)"));

        String buffered = sink(columns, url() + ", 'table' = 'missing'");
        // With the default batch size the single row stays buffered, so the failure is expected
        // when it is flushed at the end of the job.
        message = failure("INSERT INTO " + buffered + " VALUES (CAST(1 AS BIGINT), 'h', 1.0)");
        assertTrue(message, message.contains("Error 42102 (42S02)"));

        String ignored = sink(columns, url() + ", 'table' = 'missing', 'sync' = 'true', 'ignoreError' = 'true', "
                + "'debug' = 'true'");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Captures standard error to read the debug output; the finally block restores it even if
        // the job throws.
        System.setErr(new PrintStream(log, true));
        try {
            run("INSERT INTO " + ignored + " VALUES (CAST(1 AS BIGINT), 'h', 1.0)");
        } finally {
            System.setErr(stderr);
        }
        // With debug on, the refused point is expected in the log as JSON beginning with its table
        // and time.
        assertTrue(log.toString(), log.toString().contains("{\"table\":\"missing\",\"time\":1,"));
        // ignoreError lets the job finish, yet nothing reaches the table.
        assertFalse(rows("host = 'h'").iterator().hasNext());
    }

    @Test
    public void failedFlushFailsTheCheckpoint() throws Exception {
        LindormTSDBSchema schema = LindormTSDBSchema.fromTableSchema(
                Configuration.fromMap(Collections.singletonMap("table", "missing")),
                TableSchema.builder().field("timestamp", DataTypes.BIGINT()).field("tag_host", DataTypes.STRING())
                        .field("field_usage", DataTypes.DOUBLE()).build());
        // The sink function is built directly so open, invoke and snapshotState can be driven by
        // hand; a batch size of 300 keeps the one row buffered until the snapshot.
        LindormTSDBSinkFunction<RowData> sink = new LindormTSDBSinkFunction<>(new LindormTSDBOptions.Builder()
                .withUrl("http://localhost:" + server.getPort()).withUsername("sa").withPassword("")
                .withDefaultDatabase("default").withSchemaPolicy("STRONG").withBatchSize(300).build(), schema);
        sink.open(new Configuration());
        sink.invoke(GenericRowData.of(1L, StringData.fromString("h"), 1.0), null);
        try {
            // The snapshot is expected to flush the buffer and throw when that flush is refused.
            sink.snapshotState(null);
            fail("the checkpoint passed");
        } catch (Exception e) {
            assertTrue(e.toString(), e.getMessage().contains("Error 42102 (42S02)"));
        } finally {
            try {
                // close() may throw the stored failure again, which is swallowed so it can't hide
                // the outcome of the assertion above.
                sink.close();
            } catch (RuntimeException e) {
                // the stored failure again
            }
        }
    }
}
