/*
 * Runs statements through SqllineWrapper.main against a stub server and checks the captured
 * console output, both for successful statements and for server and login errors.
 */
package com.aliyun.lindorm.tsdb.client;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.DriverManager;

import org.apache.calcite.avatica.remote.Driver;
import org.apache.calcite.avatica.remote.HADriver;
import org.apache.calcite.avatica.server.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.tsdb.TsdbServer;

public class SqllineWrapperTest {
  private static HttpServer server;
  private static String url;

  @BeforeClass
  public static void startServer() throws Exception {
    server = TsdbServer.start(0, Driver.Serialization.PROTOBUF);
    url = "jdbc:avatica:remote:url=http://localhost:" + server.getPort() + ";serialization=protobuf";
    System.setProperty("sqlline.system.exit", "true");
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  /**
   * Redirects both stdout and stderr into one buffer for the run and restores them in finally, so
   * errors the shell prints are found in the same text as results.
   */
  private static String shell(String password, String statements) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    PrintStream stderr = System.err;
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(out, true));
    try {
      // With csv output a row appears as quoted values separated by commas, for example
      // 'h1','0.5'.
      SqllineWrapper.main(new String[] {"-u", url, "-n", "sa", "-p", password, "--outputformat=csv", "-e", statements});
    } finally {
      System.setOut(stdout);
      System.setErr(stderr);
    }
    return out.toString();
  }

  @Test
  public void shellRunsStatementsThroughHADriver() throws Exception {
    String out = shell("", "CREATE TABLE shell_cpu (time TIMESTAMP, host VARCHAR, usage DOUBLE);"
        + "INSERT INTO shell_cpu VALUES (TIMESTAMP '2026-01-01 00:00:00', 'h1', 0.5);"
        + "SELECT host, usage FROM shell_cpu;");
    assertTrue(out, out.contains("'h1','0.5'"));
    // The jdbc:avatica:remote URL must resolve to HADriver in DriverManager.
    assertTrue(DriverManager.getDriver(url) instanceof HADriver);
  }

  @Test
  public void shellReportsServerErrorsAndWrongPassword() throws Exception {
    String out = shell("", "SELEC 1;");
    assertTrue(out, out.contains("Syntax error in SQL statement"));
    // A wrong password shows up in the output rather than as an exception from main.
    out = shell("wrong", "SELECT 1;");
    assertTrue(out, out.contains("Wrong user name or password"));
  }
}
