/*
 * Maps the columns of a Flink table schema onto LindormTSDB write roles: an optional table-name
 * column (or a fixed table name from the TABLE option), a required timestamp column, measurement
 * fields and tags. fromTableSchema classifies every column by its exact name or prefix and stores
 * positions so rows can later be read by index. Field positions keep their logical type, and field
 * and tag names are stored with the prefix removed. validate is called by the factory right after
 * construction and rejects schemas with no fields, no tags or unsupported field types. Setters
 * allow the timestamp, field and tag mappings to be replaced after construction.
 */
package com.alibaba.lindorm.connector.tsdb.sink;

import static com.alibaba.lindorm.connector.tsdb.sink.LindormTSDBConstants.FIELD_PREFIX;
import static com.alibaba.lindorm.connector.tsdb.sink.LindormTSDBConstants.TABLE_FILED_NAME;
import static com.alibaba.lindorm.connector.tsdb.sink.LindormTSDBConstants.TAG_PREFIX;
import static com.alibaba.lindorm.connector.tsdb.sink.LindormTSDBConstants.TIMESTAMP_FIELD_NAME;

import com.alibaba.lindorm.connector.tsdb.sink.utils.FieldNames;
import com.alibaba.lindorm.connector.tsdb.sink.utils.IndexAndType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LindormTSDBSchema implements Serializable {
    private static final Logger LOG = LoggerFactory.getLogger(LindormTSDBSchema.class);

    /**
     * Exactly one of tableIdx and tableName is non-null. tableIdx is used when the name comes from
     * a column, and tableName when it comes from the option.
     */
    private IndexAndType tableIdx;
    private String tableName;
    private IndexAndType timestampIdx;
    /**
     * Keyed by index plus logical type because validate needs each field's type. Tags are keyed by
     * index alone since their types are never checked.
     */
    private Map<IndexAndType, String> fieldsIdxMap;
    private Map<Integer, String> tagsIdxMap;

    public LindormTSDBSchema(
            IndexAndType tableIdx,
            String tableName,
            IndexAndType timestampIdx,
            Map<IndexAndType, String> fieldsIdxMap,
            Map<Integer, String> tagsIdxMap) {
        this.tableIdx = tableIdx;
        this.tableName = tableName;
        this.timestampIdx = timestampIdx;
        this.fieldsIdxMap = fieldsIdxMap;
        this.tagsIdxMap = tagsIdxMap;
    }

    /**
     * Throws IllegalArgumentException when neither a table column nor the TABLE option exists,
     * when there is no timestamp column, or when any other column lacks a known prefix.
     */
    public static LindormTSDBSchema fromTableSchema(ReadableConfig config, TableSchema schema) {
        FieldNames fieldNames = new FieldNames(schema.getFieldNames());
        // The index is -1 when no column named exactly "table" exists.
        int tableIdx = fieldNames.getFieldIndex(TABLE_FILED_NAME);
        if (tableIdx == -1 && config.get(LindormTSDBDynamicTableFactory.TABLE) == null) {
            throw new IllegalArgumentException("table should be defined parameter or in the table schema.");
        }
        IndexAndType table = null;
        String tableName = null;
        // The option takes precedence. If it is set, tableIdx may still point to a "table" column,
        // and the loop below skips that column instead of rejecting it as unknown.
        if (config.get(LindormTSDBDynamicTableFactory.TABLE) == null) {
            table = new IndexAndType(tableIdx,
                    schema.getFieldDataType(tableIdx).get().getLogicalType());
        } else {
            tableName = config.get(LindormTSDBDynamicTableFactory.TABLE);
        }
        int timestampIdx = fieldNames.getFieldIndex(TIMESTAMP_FIELD_NAME);
        if (timestampIdx == -1) {
            throw new IllegalArgumentException("timestamp should be defined in the table schema.");
        }
        IndexAndType timestamp = new IndexAndType(timestampIdx,
                schema.getFieldDataType(timestampIdx).get().getLogicalType());
        Map<IndexAndType, String> fieldsIdxMap = new HashMap<>(fieldNames.length());
        Map<Integer, String> tagsIdxMap = new HashMap<>(fieldNames.length());
        // For example, columns [table, timestamp, tag_host, field_cpu DOUBLE] give table index 0,
        // timestamp index 1, tags {2="host"} and fields {(3, DOUBLE)="cpu"}.
        for (int i = 0; i < fieldNames.length(); i++) {
            String fieldName = fieldNames.get(i);
            if (tableIdx == i || timestampIdx == i) {
                continue;
            }
            // startsWith is case-sensitive, so "Field_cpu" does not match here and is rejected
            // below.
            if (fieldName.startsWith(FIELD_PREFIX)) {
                fieldsIdxMap.put(new IndexAndType(i, schema.getFieldDataType(i).get().getLogicalType()),
                        fieldName.substring(FIELD_PREFIX.length()));
            } else if (fieldName.startsWith(TAG_PREFIX)) {
                tagsIdxMap.put(i, fieldName.substring(TAG_PREFIX.length()));
            } else {
                // Any column that is not table or timestamp and has neither prefix fails the whole
                // schema, for example a plain "host" column.
                throw new IllegalArgumentException("Unknown field type:" + fieldName);
            }
        }

        return new LindormTSDBSchema(table, tableName, timestamp, fieldsIdxMap, tagsIdxMap);
    }

    public IndexAndType getTableIdx() {
        return tableIdx;
    }

    public String getTableName() {
        return tableName;
    }

    public IndexAndType getTimestampIdx() {
        return timestampIdx;
    }

    /**
     * Replaces the mapping without re-running validate, so a caller using the setters must keep
     * the field and tag rules itself.
     */
    public void setTimestampIdx(IndexAndType timestampIdx) {
        this.timestampIdx = timestampIdx;
    }

    public Map<IndexAndType, String> getFieldsIdxMap() {
        return fieldsIdxMap;
    }

    public void setFieldsIdxMap(Map<IndexAndType, String> fieldsIdxMap) {
        this.fieldsIdxMap = fieldsIdxMap;
    }

    public Map<Integer, String> getTagsIdxMap() {
        return tagsIdxMap;
    }

    public void setTagsIdxMap(Map<Integer, String> tagsIdxMap) {
        this.tagsIdxMap = tagsIdxMap;
    }

    @Override
    public String toString() {
        return "TSDBTableSchema{" +
                "tableIdx=" + tableIdx +
                "tableName=" + tableName +
                ", timestampIdx=" + timestampIdx +
                ", fieldsIdxMap=" + fieldsIdxMap +
                ", tagsIdxMap=" + tagsIdxMap +
                '}';
    }

    /**
     * Field types are compared by their type-root name, so only VARCHAR, DOUBLE, BOOLEAN and
     * BIGINT pass. An INT or FLOAT field column throws, while tag column types are not checked.
     */
    public void validate() {
        if (fieldsIdxMap.size() == 0) {
            throw new IllegalArgumentException("Please use `field_` to indicate fields.");
        }
        if (tagsIdxMap.size() == 0) {
            throw new IllegalArgumentException("Please use `tag_` to indicate tags.");
        }
        for (IndexAndType indexAndType : fieldsIdxMap.keySet()) {
            if (!indexAndType.getLogicalType().getTypeRoot().name().equals("VARCHAR") &&
                    !indexAndType.getLogicalType().getTypeRoot().name().equals("DOUBLE") &&
                    !indexAndType.getLogicalType().getTypeRoot().name().equals("BOOLEAN") &&
                    !indexAndType.getLogicalType().getTypeRoot().name().equals("BIGINT")) {
                throw new IllegalArgumentException("Unsupported type " + indexAndType.getLogicalType().getTypeRoot().name());
            }
        }
    }
}
