/*
 * Sends serialized request bytes as an HTTP POST through a wrapped Avatica commons HTTP client,
 * applying timeouts read once from connection properties. The constructor parses the connect,
 * connection-request and socket timeouts using HADriver's keys and defaults. send builds a fresh
 * context and POST on each attempt, reusing the wrapped client's host, URI and auth settings. It
 * loops until it gets HTTP 200 or 500 and returns that body. It retries at once on 503 or a
 * missing response, and throws RuntimeException for other statuses or failures. execute is the one
 * point where a request reaches the wrapped client.
 */
package org.apache.calcite.avatica.remote;

import com.aliyun.calcite.avatica.org.apache.http.HttpStatus;
import com.aliyun.calcite.avatica.org.apache.http.NoHttpResponseException;
import com.aliyun.calcite.avatica.org.apache.http.client.ClientProtocolException;
import com.aliyun.calcite.avatica.org.apache.http.client.config.RequestConfig;
import com.aliyun.calcite.avatica.org.apache.http.client.methods.CloseableHttpResponse;
import com.aliyun.calcite.avatica.org.apache.http.client.methods.HttpPost;
import com.aliyun.calcite.avatica.org.apache.http.client.protocol.HttpClientContext;
import com.aliyun.calcite.avatica.org.apache.http.entity.ByteArrayEntity;
import com.aliyun.calcite.avatica.org.apache.http.entity.ContentType;
import com.aliyun.calcite.avatica.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LindormHttpClient implements AvaticaHttpClient {
  private static final Logger LOG = LoggerFactory.getLogger(LindormHttpClient.class);

  private Properties connectionInfo = null;
  private AvaticaCommonsHttpClientImpl client = null;
  private final int connectTimeout;
  private final int connectionRequestTimeout;
  private final int socketTimeout;

  /**
   * With no properties set, the timeouts become 60000, 60000 and -1. A non-numeric value makes
   * Integer.parseInt throw NumberFormatException, and a null connectionInfo throws
   * NullPointerException.
   */
  public LindormHttpClient(Properties connectionInfo, AvaticaCommonsHttpClientImpl client) {
    this.connectionInfo = connectionInfo;
    this.client = client;
    connectTimeout = Integer.parseInt(connectionInfo.getProperty(HADriver.LINDORM_TSDB_DRIVER_CONNECT_TIMEOUT,
        HADriver.DEFAULT_LINDORM_TSDB_DRIVER_CONNECT_TIMEOUT));
    connectionRequestTimeout = Integer.parseInt(connectionInfo.getProperty(HADriver.LINDORM_TSDB_DRIVER_CONNECTION_REQUEST_TIMEOUT,
        HADriver.DEFAULT_LINDORM_TSDB_DRIVER_CONNECTION_REQUEST_TIMEOUT));
    socketTimeout = Integer.parseInt(connectionInfo.getProperty(HADriver.LINDORM_TSDB_DRIVER_SOCKET_TIMEOUT,
        HADriver.DEFAULT_LINDORM_TSDB_DRIVER_SOCKET_TIMEOUT));
  }

  @Override
  public byte[] send(byte[] request) {
    while (true) {
      // Created inside the loop, so each retry starts from a new context. Auth settings are copied
      // from the wrapped client only when it holds credentials.
      HttpClientContext context = HttpClientContext.create();

      context.setTargetHost(client.host);

      if (null != client.credentials) {
        context.setCredentialsProvider(client.credentialsProvider);
        context.setAuthSchemeRegistry(client.authRegistry);
        context.setAuthCache(client.authCache);
      }
      ByteArrayEntity entity = new ByteArrayEntity(request, ContentType.APPLICATION_OCTET_STREAM);

      // Create the client request with the protobuf
      HttpPost post = new HttpPost(client.uri);

      // set timeout
      RequestConfig requestConfig = RequestConfig.custom()
          .setConnectTimeout(connectTimeout)
          .setConnectionRequestTimeout(connectionRequestTimeout)
          .setSocketTimeout(socketTimeout)
          .build();
      post.setConfig(requestConfig);

      // Set the protobuf in the body
      post.setEntity(entity);

      // Try-with-resources closes the response on every exit, including the continue taken for a
      // 503.
      try (CloseableHttpResponse response = execute(post, context)) {
        final int statusCode = response.getStatusLine().getStatusCode();
        // Unexpected -- expect that we'd get a 200 or 500 from the server
        if (HttpStatus.SC_OK != statusCode && HttpStatus.SC_INTERNAL_SERVER_ERROR != statusCode) {
          // A 503 loops back with no sleep and no attempt limit, so send keeps posting for as long
          // as the server answers 503.
          if (HttpStatus.SC_SERVICE_UNAVAILABLE == statusCode) {
            LOG.debug("Failed to connect to server (HTTP/503), retrying");
            // Couldn't send the request to the server, try again...
            continue;
          } else {
            // Failed for some other reason, report it correctly
            throw new RuntimeException("Failed to execute HTTP Request, got HTTP/" + statusCode);
          }
        }

        // A 500 body is returned just like a 200 body, leaving the caller to decode the server's
        // error payload from it.
        return EntityUtils.toByteArray(response.getEntity());
      } catch (NoHttpResponseException nhre) {
        LOG.debug("The server failed to issue an HTTP response, retrying", nhre);
        // Fall through -- retry below
      } catch (RuntimeException e) {
        // RuntimeExceptions are passed through unchanged
        throw e;
      } catch (Exception e) {
        // Other checked failures, such as other IOExceptions, end the loop wrapped in a
        // RuntimeException.
        LOG.debug("Failed to execute HTTP request", e);
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Package-private, so a subclass in the same package can override it to supply responses without
   * the wrapped client.
   */
  CloseableHttpResponse execute(HttpPost post, HttpClientContext context)
      throws IOException, ClientProtocolException {
    return client.execute(post, context);
  }
}
