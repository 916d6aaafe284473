package com.aliyun.lindorm.tsdb.client;

import com.aliyun.lindorm.tsdb.client.model.Record;
import com.aliyun.lindorm.tsdb.client.model.WriteResult;

import java.util.List;

/**
 * Hears how an asynchronous batch went: a result and no throwable, or no result and the failure.
 */
public interface Callback {
    void onCompletion(WriteResult result, List<Record> records, Throwable throwable);
}
