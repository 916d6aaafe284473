/*
 * Stand-in for the TSDB server, which can't be had here. Its SQL endpoint speaks Avatica over
 * HTTP, so this is Avatica's own server over an in-memory H2 database, bound to localhost, user
 * "sa" with an empty password. Every connection starts in the schema "default". The client's
 * schemaPolicy connection property is not applied.
 */
package stubs.tsdb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;

import org.apache.calcite.avatica.AvaticaSeverity;
import org.apache.calcite.avatica.Meta;
import org.apache.calcite.avatica.jdbc.JdbcMeta;
import org.apache.calcite.avatica.remote.AvaticaRuntimeException;
import org.apache.calcite.avatica.remote.Driver;
import org.apache.calcite.avatica.remote.LocalService;
import org.apache.calcite.avatica.remote.ProtobufMeta;
import org.apache.calcite.avatica.server.HttpServer;
import org.apache.calcite.avatica.server.ServerCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

public class TsdbServer {
  public static final String H2_URL = "jdbc:h2:mem:tsdb;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;"
      + "INIT=CREATE SCHEMA IF NOT EXISTS \"default\"\\;SET SCHEMA \"default\"";

  /** Starts the server; port 0 takes a free one, which {@link HttpServer#getPort()} tells. */
  public static HttpServer start(int port, Driver.Serialization serialization) throws Exception {
    // The first connection creates the database and its user; credentials of clients pass on to H2.
    DriverManager.getConnection(H2_URL, "sa", "").close();
    // JdbcMeta hides H2's error code and SQL state in a RuntimeException; hand them on to the client.
    JdbcMeta jdbcMeta = new JdbcMeta(H2_URL);
    Meta meta = (Meta) Proxy.newProxyInstance(TsdbServer.class.getClassLoader(),
        new Class<?>[] {ProtobufMeta.class}, (proxy, method, args) -> {
          try {
            return method.invoke(jdbcMeta, args);
          } catch (InvocationTargetException e) {
            if (e.getCause().getCause() instanceof SQLException) {
              SQLException cause = (SQLException) e.getCause().getCause();
              throw new AvaticaRuntimeException(cause.getMessage(), cause.getErrorCode(),
                  cause.getSQLState(), AvaticaSeverity.ERROR);
            }
            throw e.getCause();
          }
        });
    ServerCustomizer<Server> localhostOnly =
        server -> ((ServerConnector) server.getConnectors()[0]).setHost("localhost");
    HttpServer server = new HttpServer.Builder<Server>()
        .withHandler(new LocalService(meta), serialization)
        .withPort(port)
        .withServerCustomizers(Collections.singletonList(localhostOnly), Server.class)
        .build();
    server.start();
    return server;
  }

  /** Arguments: port (8242), serialization protobuf or json (protobuf). */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8242;
    Driver.Serialization serialization = args.length > 1
        ? Driver.Serialization.valueOf(args[1].toUpperCase()) : Driver.Serialization.PROTOBUF;
    start(port, serialization).join();
  }
}
