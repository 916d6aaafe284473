package org.apache.calcite.avatica.remote;

import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A protobuf service that sends through {@link LindormHttpClient} and tries a request again, as
 * the retry policy says, when it could not be sent. An error answered by the server is thrown at
 * once.
 */
public class HARemoteProtobufService extends RemoteProtobufService {
  private static final Logger LOG = LoggerFactory.getLogger(HARemoteProtobufService.class);
  private final FailoverRetryPolicy retryPolicy;

  public HARemoteProtobufService(Properties connectionInfo, AvaticaHttpClient client,
      ProtobufTranslation translation, FailoverRetryPolicy retryPolicy) {
    super(new LindormHttpClient(connectionInfo, (AvaticaCommonsHttpClientImpl) client), translation);
    this.retryPolicy = retryPolicy;
  }

  @Override
  public Response _apply(Request request) {
    for (int retries = 0;; retries++) {
      try {
        return super._apply(request);
      } catch (RuntimeException e) {
        // Only a request that could not be sent has an I/O cause; an error answered by the server
        // (AvaticaClientRuntimeException) has none.
        if (!(e.getCause() instanceof IOException) || !retryPolicy.shouldRetry(retries)) {
          throw e;
        }
        long delay = retryPolicy.getDelay(retries);
        LOG.warn("Request failed ({}), retry {} in {} ms", e.getCause().toString(), retries + 1, delay);
        try {
          Thread.sleep(delay);
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          throw e;
        }
      }
    }
  }
}
