/*
 * Builds the Flink sink for a Lindorm TSDB table. It declares insert-only changes and supplies a
 * LindormTSDBSinkFunction made from the options and table schema, run at the parallelism the
 * options give.
 */
package com.alibaba.lindorm.connector.tsdb.sink;

import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.sink.SinkFunctionProvider;

/**
 * Accepts inserts only: the sink function writes every row it gets and reads no row kind.
 */
public class LindormTSDBDynamicTableSink implements DynamicTableSink {
    private final LindormTSDBOptions options;
    private final LindormTSDBSchema tableSchema;

    public LindormTSDBDynamicTableSink(LindormTSDBOptions options, LindormTSDBSchema tableSchema) {
        this.options = options;
        this.tableSchema = tableSchema;
    }

    @Override
    public ChangelogMode getChangelogMode(ChangelogMode requestedMode) {
        return ChangelogMode.insertOnly();
    }

    @Override
    public SinkRuntimeProvider getSinkRuntimeProvider(Context context) {
        return SinkFunctionProvider.of(new LindormTSDBSinkFunction<>(options, tableSchema), options.getParallelism());
    }

    @Override
    public DynamicTableSink copy() {
        // The copy shares the same options and schema objects.
        return new LindormTSDBDynamicTableSink(options, tableSchema);
    }

    @Override
    public String asSummaryString() {
        return "LindormTSDB";
    }
}
