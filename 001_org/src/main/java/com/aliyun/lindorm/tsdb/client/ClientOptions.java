/*
 * Collects a client's settings, each starting at the default shown and changed only through
 * Builder's setters; LindormTSDBFactory.connect reads these package-private fields when it opens
 * the connection and creates the client.
 */
package com.aliyun.lindorm.tsdb.client;

/**
 * Settings of a client, made through {@link #newBuilder(String)}. The url is the server's
 * http(s) address.
 */
public class ClientOptions {
    final String url;
    /**
     * Passed to the client as the number of buffered records that sets off a write; with the
     * default, the 300th record given to write sends the batch.
     */
    int batchSize = 300;
    int connectTimeoutMs = 30000;
    String defaultDatabase = "default";
    /**
     * Sent to the driver as the "maxRetries" connection property.
     */
    int maxRetries = 3;
    SchemaPolicy schemaPolicy = SchemaPolicy.STRONG;
    /**
     * Username and password reach the driver only when both are non-null.
     */
    String username;
    String password;

    private ClientOptions(String url) {
        this.url = url;
    }

    public static Builder newBuilder(String url) {
        return new Builder(url);
    }

    public String getUrl() {
        return url;
    }

    /** Builder of {@link ClientOptions}. */
    public static class Builder {
        /**
         * Every setter changes this one instance, which build then returns.
         */
        private final ClientOptions options;

        private Builder(String url) {
            options = new ClientOptions(url);
        }

        /** Records that {@code write} buffers before they are written. */
        public Builder setBatchSize(int batchSize) {
            options.batchSize = batchSize;
            return this;
        }

        public Builder setConnectTimeoutMs(int connectTimeoutMs) {
            options.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Builder setDefaultDatabase(String defaultDatabase) {
            options.defaultDatabase = defaultDatabase;
            return this;
        }

        public Builder setMaxRetries(int maxRetries) {
            options.maxRetries = maxRetries;
            return this;
        }

        public Builder setSchemaPolicy(SchemaPolicy schemaPolicy) {
            options.schemaPolicy = schemaPolicy;
            return this;
        }

        public Builder setUsername(String username) {
            options.username = username;
            return this;
        }

        public Builder setPassword(String password) {
            options.password = password;
            return this;
        }

        public ClientOptions build() {
            return options;
        }
    }
}
