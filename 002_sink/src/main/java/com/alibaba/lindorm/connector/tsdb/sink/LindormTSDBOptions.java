/*
 * Carries the sink's connection and write settings as one Serializable value object. The private
 * constructor means instances come only from the nested Builder, which the table factory fills
 * from validated table options. Fields are fixed once built and exposed through getters. Username
 * and password are wrapped in Optional because the factory passes null when they are not
 * configured. Being Serializable, an instance can be written with Java serialization along with
 * objects that hold it.
 */
package com.alibaba.lindorm.connector.tsdb.sink;

import java.io.Serializable;
import java.util.Optional;

public class LindormTSDBOptions implements Serializable {

    /**
     * Fixed so that serialized instances stay compatible as long as the field layout is unchanged.
     */
    private static final long serialVersionUID = 1L;

    private final String url;
    private final String table;
    private final String username;
    private final String password;
    private final String defaultDatabase;
    private final String schemaPolicy;
    private final int connectTimeoutMs;

    private final int maxRetries;
    private final int batchSize;
    /**
     * Only set through withFlushInterval. If the builder never calls it, the value is 0.
     */
    private final int flushInterval;
    private final boolean ignoreErrorData;
    private final boolean debug;

    private final boolean sync;
    /**
     * Not final, but within this class it is assigned only in the constructor.
     */
    private int parallelism;

    private LindormTSDBOptions(
            String url,
            String table,
            String username,
            String password,
            String defaultDatabase,
            String schemaPolicy,
            int connectTimeoutMs,
            int maxRetries,
            int batchSize,
            int flushInterval,
            boolean ignoreErrorData,
            boolean debug,
            boolean sync,
            int parallelism) {
        this.url = url;
        this.table = table;
        this.username = username;
        this.password = password;
        this.defaultDatabase = defaultDatabase;
        this.schemaPolicy = schemaPolicy;
        this.connectTimeoutMs = connectTimeoutMs;
        this.maxRetries = maxRetries;
        this.batchSize = batchSize;
        this.flushInterval = flushInterval;
        this.ignoreErrorData = ignoreErrorData;
        this.debug = debug;
        this.sync = sync;
        this.parallelism = parallelism;
    }

    public String getUrl() {
        return url;
    }

    public String getTable() {
        return table;
    }

    /**
     * Optional.ofNullable turns the factory's null for an absent option into Optional.empty().
     */
    public Optional<String> getUsername() {
        return Optional.ofNullable(username);
    }

    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }

    public String getDefaultDatabase() {
        return defaultDatabase;
    }

    public String getSchemaPolicy() {
        return schemaPolicy;
    }

    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public int getFlushInterval() {
        return flushInterval;
    }

    /**
     * Backed by no field or builder setting; it returns false for every instance.
     */
    public boolean isCreateDatabase() {
        return false;
    }

    public boolean isIgnoreErrorData() {
        return ignoreErrorData;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isSync() {
        return sync;
    }

    public int getParallelism() {
        return parallelism;
    }

    /** Builder of {@link LindormTSDBOptions}. */
    public static class Builder {
        private String url;
        private String table;
        private String username;
        private String password;
        private String defaultDatabase;
        private String schemaPolicy;
        private int maxRetries;
        private int connectTimeoutMs;
        private int batchSize;
        private int flushInterval;
        /**
         * Passed to the constructor's ignoreErrorData parameter and read back through
         * isIgnoreErrorData().
         */
        private boolean ignoreError;
        private boolean debug;

        private boolean sync;
        private int parallelism;

        public Builder withUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder withTable(String table) {
            this.table = table;
            return this;
        }

        public Builder withUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder withPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder withDefaultDatabase(String defaultDatabase) {
            this.defaultDatabase = defaultDatabase;
            return this;
        }

        public Builder withSchemaPolicy(String schemaPolicy) {
            this.schemaPolicy = schemaPolicy;
            return this;
        }

        public Builder withConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Builder withMaxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        public Builder withBatchSize(int batchSize) {
            this.batchSize = batchSize;
            return this;
        }

        public Builder withFlushInterval(int flushInterval) {
            this.flushInterval = flushInterval;
            return this;
        }

        public Builder withIgnoreError(boolean ignoreError) {
            this.ignoreError = ignoreError;
            return this;
        }

        public Builder withDebug(boolean debug) {
            this.debug = debug;
            return this;
        }


        public Builder withSync(boolean sync) {
            this.sync = sync;
            return this;
        }

        public Builder withParallelism(int parallelism) {
            this.parallelism = parallelism;
            return this;
        }

        /**
         * The argument order must match the constructor's parameter order. Several neighbours
         * share a type (String, int, boolean), so a swap would still compile and silently
         * misassign values.
         */
        public LindormTSDBOptions build() {
            return new LindormTSDBOptions(
                    url,
                    table,
                    username,
                    password,
                    defaultDatabase,
                    schemaPolicy,
                    connectTimeoutMs,
                    maxRetries,
                    batchSize,
                    flushInterval,
                    ignoreError,
                    debug,
                    sync,
                    parallelism);
        }
    }
}
