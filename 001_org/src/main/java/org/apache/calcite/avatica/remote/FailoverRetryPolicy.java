package org.apache.calcite.avatica.remote;

/**
 * Tells whether a failed request may be tried again and how long to wait first: the interval
 * doubles with each try and never exceeds maxDelay.
 */
public class FailoverRetryPolicy {
  private final int maxRetries;
  private final int intervalMillis;
  private final int maxDelay;

  public FailoverRetryPolicy(int maxRetries, int intervalMillis, int maxDelay) {
    this.maxRetries = maxRetries;
    this.intervalMillis = intervalMillis;
    this.maxDelay = maxDelay;
  }

  /** Whether another try may follow the given number of retries already made. */
  public boolean shouldRetry(int retries) {
    return retries < maxRetries;
  }

  /** The wait in milliseconds before retry number {@code retries + 1}. */
  public long getDelay(int retries) {
    return Math.min((long) intervalMillis << Math.min(retries, 30), maxDelay);
  }
}
