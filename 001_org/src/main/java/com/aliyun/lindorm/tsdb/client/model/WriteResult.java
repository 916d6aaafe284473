package com.aliyun.lindorm.tsdb.client.model;

/**
 * Whether every row of a write was written.
 */
public class WriteResult {
    private final boolean successful;

    public WriteResult(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
