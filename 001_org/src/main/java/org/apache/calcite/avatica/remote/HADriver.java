/*
 * Replaces the stock Avatica JDBC driver with one that builds the remote service for each
 * connection, adding a failover-and-retry variant for protobuf. At class load, the static block
 * deregisters the driver that DriverManager returns for the Avatica connect-string prefix and
 * registers a new HADriver in its place. createService picks a service from the connection config.
 * A configured factory wins; otherwise a URL leads to a JSON or protobuf remote service, and with
 * no URL a mock JSON service over an empty map is used. The failover settings come from the
 * Properties held in connectionInfo, which setConnectionInfo replaces; until then every setting
 * takes its default.
 */
package org.apache.calcite.avatica.remote;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Properties;

import org.apache.calcite.avatica.AvaticaConnection;
import org.apache.calcite.avatica.ConnectionConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HADriver extends Driver {
  private static final Logger LOG = LoggerFactory.getLogger(HADriver.class);
  /**
   * Starts empty, so each getProperty call in createService falls back to its default until
   * setConnectionInfo swaps in other properties.
   */
  private Properties connectionInfo = new Properties();
  private static final String FAILOVER_NAME = "failover";
  private static final String DEFULT_FAILOVER_VALUE = "true";

  private static final String MAX_RETRIES_NAME = "maxRetries";
  private static final String INTERVAL_MILLIS_NAME = "interval";
  private static final String MAX_DELAY_NAME = "maxDelay";

  /**
   * These are the fallbacks when maxRetries, maxDelay or interval are absent. They are turned into
   * strings only to serve as getProperty defaults and are parsed back with Integer.valueOf.
   */
  private static final Integer DEFAULT_MAX_RETRIES = 6;
  private static final Integer DEFAULT_MAX_DELAY_BASE = 15000;
  private static final Integer DEFAULT_INTERVAL_MILLIS = 500;

  // connectTimeout (ms) Determines the timeout in milliseconds until a connection is established.
  public static final String LINDORM_TSDB_DRIVER_CONNECT_TIMEOUT = "lindorm.tsdb.driver.connect.timeout";
  public static final String DEFAULT_LINDORM_TSDB_DRIVER_CONNECT_TIMEOUT = "60000";

  // connectionRequestTimeout (ms) Returns the timeout in milliseconds used when requesting a connection from the connection manager.
  public static final String LINDORM_TSDB_DRIVER_CONNECTION_REQUEST_TIMEOUT = "lindorm.tsdb.driver.connection.request.timeout";
  public static final String DEFAULT_LINDORM_TSDB_DRIVER_CONNECTION_REQUEST_TIMEOUT = "60000";

  // socketTimeout (ms) Defines the socket timeout (SO_TIMEOUT) in milliseconds, which is the timeout for waiting for data or, put differently, a maximum period inactivity between two consecutive data packets).
  public static final String LINDORM_TSDB_DRIVER_SOCKET_TIMEOUT = "lindorm.tsdb.driver.socket.timeout";
  public static final String DEFAULT_LINDORM_TSDB_DRIVER_SOCKET_TIMEOUT = "-1"; // 默认无限制

  static {
    // Avatica's Driver, the superclass, has registered itself first; take its place for its URLs.
    try {
      // If no registered driver accepts the prefix, getDriver throws SQLException. That is only
      // logged, and registration of HADriver still goes ahead.
      DriverManager.deregisterDriver(DriverManager.getDriver(CONNECT_STRING_PREFIX));
    } catch (SQLException e) {
      LOG.error("Error deregistering the Avatica driver", e);
    }
    (new HADriver()).register();
  }

  @Override
  Service createService(AvaticaConnection connection, ConnectionConfig config) {
    Service.Factory metaFactory = config.factory();
    Service service;
    if (null != metaFactory) {
      service = metaFactory.create(connection);
    } else if (null != config.url()) {
      AvaticaHttpClient httpClient = getHttpClient(connection, config);
      Driver.Serialization serializationType = getSerialization(config);
      // Boolean.valueOf yields true only for "true" in any letter case, so any other value turns
      // failover off. With nothing set, failover is on. The flag matters only for protobuf.
      boolean failover = Boolean.valueOf(connectionInfo.getProperty(FAILOVER_NAME, DEFULT_FAILOVER_VALUE));
      LOG.debug("Instantiating {} service", serializationType);
      switch (serializationType) {
        case JSON:
          service = new RemoteService(httpClient);
          break;
        case PROTOBUF:
          if (failover) {
            // A non-numeric value makes Integer.valueOf throw NumberFormatException, which fails
            // service creation. With no properties set, the policy is built as (6, 500, 15000).
            int maxRetries = Integer.valueOf(connectionInfo.getProperty(MAX_RETRIES_NAME, DEFAULT_MAX_RETRIES.toString()));
            int intervalMills = Integer.valueOf(connectionInfo.getProperty(INTERVAL_MILLIS_NAME, DEFAULT_INTERVAL_MILLIS.toString()));
            int maxDelay = Integer.valueOf(connectionInfo.getProperty(MAX_DELAY_NAME, DEFAULT_MAX_DELAY_BASE.toString()));
            FailoverRetryPolicy retryPolicy = new FailoverRetryPolicy(maxRetries, intervalMills, maxDelay);
            // The HA service receives the whole connectionInfo along with the retry policy, not
            // just the three parsed numbers.
            service = new HARemoteProtobufService(connectionInfo, httpClient, new ProtobufTranslationImpl(), retryPolicy);
          } else {
            service = new RemoteProtobufService(httpClient, new ProtobufTranslationImpl());
          }
          break;
        default:
          // Any serialization other than JSON and PROTOBUF is rejected here.
          throw new IllegalArgumentException("Unhandled serialization type: " + serializationType);
      }
    } else {
      // Reached only when the config has neither a service factory nor a URL.
      service = new MockJsonService(Collections.emptyMap());
    }
    return service;
  }

  /**
   * The reference is stored, not copied, so later changes to the passed Properties show up in the
   * next createService call. A null argument makes createService throw NullPointerException on a
   * URL connection.
   */
  public void setConnectionInfo(Properties connectionInfo) {
    this.connectionInfo = connectionInfo;
  }
}
