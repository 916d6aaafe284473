/*
 * Builds the LindormTSDB table sink that Flink creates for tables declared with this connector's
 * identifier. Each option the connector accepts is declared here as a ConfigOption with its key
 * and any default, and the same options are listed as required or optional. createDynamicTableSink
 * first derives a LindormTSDBSchema from the catalog table's columns and validates it. It then
 * lets Flink's helper check the option keys, and finally checks the option values and packs them
 * into a LindormTSDBOptions. The schema and the options are handed together to
 * LindormTSDBDynamicTableSink. Because of this order, column errors are reported before unknown or
 * missing option keys.
 */
package com.alibaba.lindorm.connector.tsdb.sink;

import static com.alibaba.lindorm.connector.tsdb.sink.LindormTSDBConstants.IDENTIFIER;
import static com.alibaba.lindorm.connector.tsdb.sink.LindormTSDBConstants.TABLE_FILED_NAME;

import java.util.HashSet;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.DynamicTableSinkFactory;
import org.apache.flink.table.factories.FactoryUtil;

public class LindormTSDBDynamicTableFactory implements DynamicTableSinkFactory {

    public static final ConfigOption<String> URL = ConfigOptions.key("url")
            .stringType()
            .noDefaultValue()
            .withDescription(
                    "the LindormTSDB url in format `http://ld-xxxx-proxy-tsdb-pub.lindorm.rds.aliyuncs.com:8242`.");

    /**
     * Shares the key "table" with the column name that LindormTSDBSchema looks for. The target
     * table can therefore come from this option or from a column, and the option wins when both
     * exist.
     */
    public static final ConfigOption<String> TABLE = ConfigOptions.key(TABLE_FILED_NAME)
            .stringType()
            .noDefaultValue()
            .withDescription("the table name.");

    public static final ConfigOption<String> USERNAME = ConfigOptions.key("username")
            .stringType()
            .noDefaultValue()
            .withDescription("the LindormTSDB username.");

    public static final ConfigOption<String> PASSWORD = ConfigOptions.key("password")
            .stringType()
            .noDefaultValue()
            .withDescription("the LindormTSDB password.");

    /**
     * Read with config.get, so an absent key yields "default" rather than null.
     */
    public static final ConfigOption<String> DEFAULT_DATABASE = ConfigOptions.key("defaultDatabase")
            .stringType()
            .defaultValue("default")
            .withDescription("the LindormTSDB database name. Default to `default`.");

    public static final ConfigOption<Integer> MAX_RETRIES = ConfigOptions.key("maxRetries")
            .intType()
            .defaultValue(3)
            .withDescription(
                    "the max retry times when failed. The default value is 3.");

    public static final ConfigOption<Integer> CONNECT_TIMEOUT_MS = ConfigOptions
            .key("connectTimeoutMs")
            .intType()
            .defaultValue(30000)
            .withDescription("the timeout for connection in millisecond. The default value is 30000.");

    public static final ConfigOption<Integer> SINK_BATCH_SIZE = ConfigOptions.key("batchSize")
            .intType()
            .defaultValue(300)
            .withDescription(
                    "the flush batch size, over this number of records, will flush data. The default value is 300.");

    /**
     * The default "STRONG" passes validation because the check lowercases the value before
     * comparing it.
     */
    public static final ConfigOption<String> SCHEMA_POLICY = ConfigOptions.key("schemaPolicy")
            .stringType()
            .defaultValue("STRONG")
            .withDescription(
                    "the LindormTSDB schema policy : strong, weak, none.");

    public static final ConfigOption<Boolean> IGNORE_ERROR = ConfigOptions
            .key("ignoreError")
            .booleanType()
            .defaultValue(false)
            .withDescription(" ignore error. The default value is false");

    public static final ConfigOption<Boolean> DEBUG = ConfigOptions
            .key("debug")
            .booleanType()
            .defaultValue(false)
            .withDescription(" debug to print log.");

    public static final ConfigOption<Boolean> SYNC = ConfigOptions
            .key("sync")
            .booleanType()
            .defaultValue(false)
            .withDescription("client sync put.");

    public static final ConfigOption<Integer> SINK_PARALLELISM = ConfigOptions
            .key("sink.parallelism")
            .intType()
            .defaultValue(1)
            .withDescription("sink parallelism");

    /**
     * Flink's factory discovery instantiates the class through this no-argument constructor.
     */
    public LindormTSDBDynamicTableFactory() {
    }

    @Override
    public DynamicTableSink createDynamicTableSink(DynamicTableFactory.Context context) {
        // The helper holds the table's options and is what later rejects keys that are neither
        // required nor optional.
        final FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, context);
        final ReadableConfig config = helper.getOptions();
        TableSchema tableSchema = context.getCatalogTable().getSchema();
        // The config is passed in here because the table name may come from the TABLE option
        // instead of a column.
        LindormTSDBSchema tsdbTableSchema = LindormTSDBSchema.fromTableSchema(config, tableSchema);
        // Checks the derived schema for at least one field, at least one tag and supported field
        // types before any option is checked.
        tsdbTableSchema.validate();
        // Must run before getOptions: it guarantees URL is present, and validateConfigOptions
        // calls get() on URL's Optional without checking it first.
        helper.validate();
        return new LindormTSDBDynamicTableSink(
                getOptions(config),
                tsdbTableSchema);
    }

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        // URL is the only key Flink insists on, so a table without it fails in helper.validate().
        Set<ConfigOption<?>> requiredOptions = new HashSet<>();
        requiredOptions.add(URL);
        return requiredOptions;
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        // Every key the helper accepts besides URL must appear here, or helper.validate() treats
        // it as unsupported.
        Set<ConfigOption<?>> optionalOptions = new HashSet<>();
        optionalOptions.add(DEFAULT_DATABASE);
        optionalOptions.add(TABLE);
        optionalOptions.add(USERNAME);
        optionalOptions.add(PASSWORD);
        optionalOptions.add(SINK_BATCH_SIZE);
        optionalOptions.add(IGNORE_ERROR);
        optionalOptions.add(DEBUG);
        optionalOptions.add(SCHEMA_POLICY);
        optionalOptions.add(SYNC);
        optionalOptions.add(CONNECT_TIMEOUT_MS);
        optionalOptions.add(MAX_RETRIES);
        optionalOptions.add(SINK_PARALLELISM);
        return optionalOptions;
    }

    /**
     * Checks option values rather than keys, and is called only from getOptions after
     * helper.validate() has ensured URL exists.
     */
    private void validateConfigOptions(ReadableConfig config) {
        if (!config.getOptional(URL).get().startsWith("http://") && !config.getOptional(URL).get().startsWith("https://")) {
            throw new IllegalArgumentException("url should start with http or https");
        }

        // XOR is true when exactly one credential is set. For example, username only gives true ^
        // false = true and throws, while both set or neither set passes.
        if (config.getOptional(USERNAME).isPresent() ^ config.getOptional(PASSWORD).isPresent()) {
            throw new IllegalArgumentException("Either all or none of username and password should be provided");
        }

        // The comparison is case-insensitive, so "Weak" or "NONE" are accepted. The original
        // spelling is what ends up in the options.
        if (config.getOptional(SCHEMA_POLICY).isPresent()) {
            if (!config.getOptional(SCHEMA_POLICY).get().toLowerCase().equals("strong") &&
                    !config.getOptional(SCHEMA_POLICY).get().toLowerCase().equals("weak") &&
                    !config.getOptional(SCHEMA_POLICY).get().toLowerCase().equals("none")) {
                throw new IllegalArgumentException("Schema policy can only be `strong`, `weak` or `none`.");
            }
        }
    }

    /**
     * Reads each option after validation. Options without a default (username, password) come back
     * null when absent, and the others fall back to their declared defaults.
     */
    private LindormTSDBOptions getOptions(ReadableConfig config) {
        validateConfigOptions(config);
        final String url = config.get(URL);

        final String username = config.get(USERNAME);
        final String password = config.get(PASSWORD);
        final String defaultDatabase = config.get(DEFAULT_DATABASE);
        final String schemaPolicy = config.get(SCHEMA_POLICY);
        // Unboxing to int is safe here because every numeric option has a default, so config.get
        // never returns null for them.
        final int connectTimeoutMs = config.get(CONNECT_TIMEOUT_MS);
        final int maxRetries = config.get(MAX_RETRIES);
        final int batchSize = config.get(SINK_BATCH_SIZE);
        final boolean ignoreError = config.get(IGNORE_ERROR);
        final boolean debug = config.get(DEBUG);
        final boolean sync = config.get(SYNC);
        final int parallelism = config.get(SINK_PARALLELISM);
        return new LindormTSDBOptions.Builder()
                .withUrl(url)
                .withUsername(username)
                .withPassword(password)
                .withDefaultDatabase(defaultDatabase)
                .withSchemaPolicy(schemaPolicy)
                .withConnectTimeoutMs(connectTimeoutMs)
                .withMaxRetries(maxRetries)
                .withBatchSize(batchSize)
                .withIgnoreError(ignoreError)
                .withDebug(debug)
                .withSync(sync)
                .withParallelism(parallelism)
                .build();
    }
}
