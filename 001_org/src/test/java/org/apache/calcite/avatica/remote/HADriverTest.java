/*
 * Tests HADriver and its retrying transport against stub servers, closed ports and HTTP clients
 * overridden to count or fake requests. Connections use user sa with an empty password plus
 * whatever retry properties a test passes. The service-level tests build HARemoteProtobufService
 * directly with a FailoverRetryPolicy, so the number of sends can be counted exactly.
 */
package org.apache.calcite.avatica.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyun.calcite.avatica.org.apache.http.HttpVersion;
import com.aliyun.calcite.avatica.org.apache.http.client.methods.CloseableHttpResponse;
import com.aliyun.calcite.avatica.org.apache.http.client.methods.HttpPost;
import com.aliyun.calcite.avatica.org.apache.http.client.protocol.HttpClientContext;
import com.aliyun.calcite.avatica.org.apache.http.entity.ByteArrayEntity;
import com.aliyun.calcite.avatica.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.aliyun.calcite.avatica.org.apache.http.message.BasicHttpResponse;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.calcite.avatica.AvaticaClientRuntimeException;
import org.apache.calcite.avatica.server.HttpServer;
import org.junit.Test;
import stubs.tsdb.TsdbServer;

public class HADriverTest {

  private static String url(int port, String serialization) {
    return "jdbc:avatica:remote:url=http://localhost:" + port + ";serialization=" + serialization;
  }

  /**
   * Arguments come as key, value pairs added after the credentials, so a pair can override user or
   * password.
   */
  private static Properties props(String... keyValues) {
    Properties props = new Properties();
    props.setProperty("user", "sa");
    props.setProperty("password", "");
    for (int i = 0; i < keyValues.length; i += 2) {
      props.setProperty(keyValues[i], keyValues[i + 1]);
    }
    return props;
  }

  /**
   * Binds an ephemeral port and releases it, giving a port with nothing listening until a test
   * starts a server there.
   */
  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static Connection connect(int port, Properties props) throws SQLException {
    HADriver driver = new HADriver();
    // The properties go both to setConnectionInfo and to connect, as LindormTSDBFactory does.
    driver.setConnectionInfo(props);
    return driver.connect(url(port, "protobuf"), props);
  }

  @Test
  public void connectionStartedBeforeServerSucceedsOnceItIsUp() throws Exception {
    int port = freePort();
    HttpServer[] server = new HttpServer[1];
    // Starts the server a second after the connection attempt begins, so the connection succeeds
    // only if it keeps retrying at the 200 ms interval until the port answers.
    Thread starter = new Thread(() -> {
      try {
        Thread.sleep(1000);
        server[0] = TsdbServer.start(port, Driver.Serialization.PROTOBUF);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    starter.start();
    try (Connection conn = connect(port, props("interval", "200"));
         ResultSet rs = conn.createStatement().executeQuery("SELECT 1")) {
      assertTrue(rs.next());
    } finally {
      starter.join();
      server[0].stop();
    }
  }

  @Test
  public void retrySettingsAndFailoverSwitchTakeEffect() throws Exception {
    int port = freePort();
    long start = System.currentTimeMillis();
    try {
      // If these settings form a FailoverRetryPolicy(2, 300, 400), the waits are 300 and then
      // min(600, 400) = 400, 700 ms in all, which is the lower bound asserted below.
      connect(port, props("maxRetries", "2", "interval", "300", "maxDelay", "400"));
      fail("no server");
    } catch (RuntimeException e) {
      assertTrue(e.getCause() instanceof ConnectException);
    }
    long elapsed = System.currentTimeMillis() - start;
    assertTrue("waited " + elapsed, elapsed >= 700 && elapsed < 3000);

    start = System.currentTimeMillis();
    try {
      // With failover off, the long interval must never be waited out; the attempt has to fail
      // within 2 seconds.
      connect(port, props("failover", "false", "interval", "5000"));
      fail("no server");
    } catch (RuntimeException e) {
      assertTrue(System.currentTimeMillis() - start < 2000);
    }
  }

  @Test
  public void jsonConnectionsUseRemoteService() throws Exception {
    HttpServer server = TsdbServer.start(0, Driver.Serialization.JSON);
    // Goes through DriverManager with json serialization and reads a value back.
    try (Connection conn = DriverManager.getConnection(url(server.getPort(), "json"), props());
         ResultSet rs = conn.createStatement().executeQuery("SELECT 42")) {
      assertTrue(rs.next());
      assertEquals(42, rs.getInt(1));
    } finally {
      server.stop();
    }
  }

  @Test
  public void serverErrorsAreNotRetried() throws Exception {
    HttpServer server = TsdbServer.start(0, Driver.Serialization.PROTOBUF);
    AtomicInteger sent = new AtomicInteger();
    AvaticaCommonsHttpClientImpl client =
        new AvaticaCommonsHttpClientImpl(new URL("http://localhost:" + server.getPort())) {
          @Override
          CloseableHttpResponse execute(HttpPost post, HttpClientContext context) throws IOException {
            sent.incrementAndGet();
            return super.execute(post, context);
          }
        };
    client.setHttpClientPool(new PoolingHttpClientConnectionManager());
    Service service = new HARemoteProtobufService(props(), client, new ProtobufTranslationImpl(),
        new FailoverRetryPolicy(3, 10, 10));
    try {
      // The server answers the wrong password with an error that has no IOException cause, so only
      // one request is sent although the policy allows 3 retries.
      service.apply(new Service.OpenConnectionRequest("c1",
          Collections.singletonMap("password", "wrong")));
      fail("wrong password");
    } catch (AvaticaClientRuntimeException e) {
      assertEquals(1, sent.get());
    } finally {
      server.stop();
    }
  }

  @Test
  public void unsentRequestsGiveUpAfterMaxRetries() throws Exception {
    AtomicInteger sent = new AtomicInteger();
    AvaticaCommonsHttpClientImpl client = new AvaticaCommonsHttpClientImpl(new URL("http://localhost:1")) {
      @Override
      CloseableHttpResponse execute(HttpPost post, HttpClientContext context) throws IOException {
        sent.incrementAndGet();
        // Every attempt fails as an I/O error, so the service retries it.
        throw new ConnectException("refused");
      }
    };
    Service service = new HARemoteProtobufService(props(), client, new ProtobufTranslationImpl(),
        new FailoverRetryPolicy(3, 1, 2));
    try {
      service.apply(new Service.CatalogsRequest("c"));
      fail("nothing answers");
    } catch (RuntimeException e) {
      // One first try plus 3 retries; the waits are 1, then min(2, 2) = 2, then min(4, 2) = 2 ms.
      assertEquals(4, sent.get());
    }
  }

  private static CloseableHttpResponse response(int status, byte[] body) {
    BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, null);
    response.setEntity(new ByteArrayEntity(body));
    // BasicHttpResponse is not a CloseableHttpResponse, so a proxy forwards every call to it and
    // turns close into a no-op.
    return (CloseableHttpResponse) Proxy.newProxyInstance(HADriverTest.class.getClassLoader(),
        new Class<?>[] {CloseableHttpResponse.class},
        (proxy, method, args) -> method.getName().equals("close") ? null : method.invoke(response, args));
  }

  @Test
  public void httpClientRetries503AndFailsOnOtherStatus() throws Exception {
    // Consumed one per request: the two 503 answers are retried and the 200 body is returned, and
    // the next send gets 404.
    int[] statuses = {503, 503, 200, 404};
    AtomicInteger sent = new AtomicInteger();
    LindormHttpClient client = new LindormHttpClient(new Properties(),
        new AvaticaCommonsHttpClientImpl(new URL("http://localhost:1"))) {
      @Override
      CloseableHttpResponse execute(HttpPost post, HttpClientContext context) {
        return response(statuses[sent.getAndIncrement()], new byte[] {7});
      }
    };
    assertEquals(7, client.send(new byte[0])[0]);
    assertEquals(3, sent.get());
    try {
      client.send(new byte[0]);
      fail("HTTP/404");
    } catch (RuntimeException e) {
      assertEquals("Failed to execute HTTP Request, got HTTP/404", e.getMessage());
    }
  }
}
