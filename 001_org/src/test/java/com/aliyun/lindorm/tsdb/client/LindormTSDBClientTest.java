/*
 * Runs the client against a stub server on a free port with one cpu table. The tests check the
 * server version, login and connection errors, direct writes with each field type, batched
 * asynchronous writes with their callbacks, and the refusal of empty validated records.
 */
package com.aliyun.lindorm.tsdb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyun.lindorm.tsdb.client.exception.LindormTSDBException;
import com.aliyun.lindorm.tsdb.client.model.Record;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.calcite.avatica.remote.Driver;
import org.apache.calcite.avatica.server.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.tsdb.TsdbServer;

public class LindormTSDBClientTest {
  private static HttpServer server;
  private static String url;

  @BeforeClass
  public static void startServer() throws Exception {
    server = TsdbServer.start(0, Driver.Serialization.PROTOBUF);
    url = "http://localhost:" + server.getPort();
    // Columns cover the host tag and every field type that the full record in the writeSync test
    // uses.
    sql("CREATE TABLE cpu (time TIMESTAMP, host VARCHAR, usage DOUBLE, up BOOLEAN, n BIGINT, s SMALLINT)");
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  /**
   * Opens a new connection for each statement and returns its result set, or null when the
   * statement produced none.
   */
  private static ResultSet sql(String sql) throws Exception {
    Connection conn = DriverManager.getConnection(
        "jdbc:avatica:remote:url=" + url + ";serialization=protobuf", "sa", "");
    Statement statement = conn.createStatement();
    return statement.execute(sql) ? statement.getResultSet() : null;
  }

  private static LindormTSDBClient connect(int batchSize) {
    return LindormTSDBFactory.connect(ClientOptions.newBuilder(url).setUsername("sa").setPassword("")
        .setBatchSize(batchSize).build());
  }

  private static Record point(String table, String host, long time) {
    return Record.table(table).time(time).tag(Collections.singletonMap("host", host))
        .addField("usage", 0.5).build(false);
  }

  private static int count(String host) throws Exception {
    ResultSet rs = sql("SELECT COUNT(*) FROM cpu WHERE host = '" + host + "'");
    rs.next();
    return rs.getInt(1);
  }

  @Test
  public void connectReadsServerVersionAndNamesFailures() {
    assertTrue(connect(1).getServerVersion().getFullRevision().startsWith("2.2.224"));
    try {
      LindormTSDBFactory.connect(ClientOptions.newBuilder(url).setUsername("sa").setPassword("x").build());
      fail("wrong password");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Wrong user name or password"));
    }
    try {
      // Port 1 has no server, so connecting must fail with the refusal in the message.
      LindormTSDBFactory.connect(ClientOptions.newBuilder("http://localhost:1").setMaxRetries(0).build());
      fail("no server");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Connection refused"));
    }
  }

  @Test
  public void writeSyncWritesRowsAndReportsServerErrors() throws Exception {
    LindormTSDBClient client = connect(1);
    Record full = Record.table("cpu").time(1767225600000L).tag(Collections.singletonMap("host", "sync"))
        .addField("usage", 1.5).addField("up", true).addField("n", 7L).addField("s", (short) -5).build(false);
    // The two records differ in their field names, so writeSync prepares two statements and checks
    // both batches.
    assertTrue(client.writeSync(Arrays.asList(full, point("cpu", "sync", 1767225660000L))).isSuccessful());
    ResultSet rs = sql("SELECT time, usage, up, n, s FROM cpu WHERE host = 'sync' ORDER BY time");
    assertTrue(rs.next());
    // The time comes back as the same epoch milliseconds it was written with.
    assertEquals(1767225600000L, rs.getTimestamp(1).getTime());
    assertEquals(1.5, rs.getDouble(2), 0);
    assertTrue(rs.getBoolean(3));
    assertEquals(7L, rs.getLong(4));
    assertEquals(-5, rs.getShort(5));
    assertTrue(rs.next());
    try {
      client.writeSync(Collections.singletonList(point("missing", "sync", 1L)));
      fail("no such table");
    } catch (LindormTSDBException e) {
      // The server's error code and SQL state survive through LindormTSDBException.
      assertEquals(42102, e.getCode());
      assertEquals("42S02", e.getSqlstate());
    }
    client.shutdown();
  }

  @Test
  public void writeBatchesAtBatchSizeAndFlushesTheRest() throws Exception {
    LindormTSDBClient client = connect(2);
    List<List<Record>> written = new CopyOnWriteArrayList<>();
    List<Throwable> failures = new CopyOnWriteArrayList<>();
    Callback callback = (result, records, throwable) -> {
      written.add(records);
      failures.add(throwable);
    };
    // With batchSize 2, the second write submits the first two records and the third stays
    // buffered.
    for (int i = 0; i < 3; i++) {
      client.write(point("cpu", "async", i), callback);
    }
    // Polls for up to 5 seconds (50 times 100 ms) for the first callback.
    for (int i = 0; i < 50 && written.isEmpty(); i++) {
      Thread.sleep(100);
    }
    assertEquals(1, written.size());
    assertEquals(2, written.get(0).size());
    client.flush();
    assertEquals(3, count("async"));
    // Index 1 is the flushed batch of one record, which must have succeeded.
    assertNull(failures.get(1));

    client.write(point("missing", "async", 4), callback);
    client.flush();
    // A write to a missing table reaches the callback as an exception rather than being thrown
    // from flush.
    assertTrue(failures.get(2) instanceof LindormTSDBException);

    client.write(point("cpu", "async", 5), callback);
    // shutdown flushes the last record, making four rows for host async: times 0, 1, 2 and 5.
    client.shutdown();
    assertEquals(4, count("async"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void validatedRecordNeedsFields() {
    Record.table("cpu").time(1L).build(true);
  }
}
