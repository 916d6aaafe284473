/*
 * Receives the outcome of each async write the sink issues and turns a failure into an exception
 * stored on the ExceptionHolder, which the sink throws later. A thrown error is logged with the
 * URL, plus its code and SQL state for a LindormTSDBException, unless errors are ignored and debug
 * is off. An unsuccessful result is logged in every case. With ignoreError set, nothing is stored.
 */
package com.alibaba.lindorm.connector.tsdb.sink.utils;

import com.aliyun.lindorm.tsdb.client.Callback;
import com.aliyun.lindorm.tsdb.client.exception.LindormTSDBException;
import com.aliyun.lindorm.tsdb.client.model.Record;
import com.aliyun.lindorm.tsdb.client.model.WriteResult;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PutCallback implements Callback {
    private static final Logger LOG = LoggerFactory.getLogger(PutCallback.class);
    private ExceptionHolder holder;
    private boolean debug;
    private boolean ignoreError;
    private String url;

    /**
     * ignoreError stops failures from being stored; debug keeps error logging on while errors are
     * ignored.
     */
    public PutCallback(ExceptionHolder holder, boolean debug, boolean ignoreError, String url) {
        this.holder = holder;
        this.debug = debug;
        this.ignoreError = ignoreError;
        this.url = url;
    }

    @Override
    public void onCompletion(WriteResult result, List<Record> list, Throwable throwable) {
        if (throwable != null) {
            if (throwable instanceof LindormTSDBException) {
                LindormTSDBException ex = (LindormTSDBException) throwable;
                if (!ignoreError || debug) {
                    LOG.error("errorCode: " + ex.getCode());
                    LOG.error("sqlstate: " + ex.getSqlstate());
                    LOG.error("message: " + String.format("Connection URL: %s, Exception: \n %s", url, ex.getMessage()));
                }
            } else {
                if (!ignoreError || debug) {
                    LOG.error(String.format("Connection URL: %s, Exception: \n %s", url, throwable.getMessage()));
                    throwable.printStackTrace();
                }
            }
            if (!ignoreError) {
                // The stored exception's message carries the URL and the error's message, and its
                // cause is the error's own cause.
                holder.setExceptionRef(new Exception(String.format("Connection URL: %s, Exception: \n %s", url, throwable.getMessage()), throwable.getCause()));
            }
        } else if (!result.isSuccessful()) {
            LOG.error("Connection URL: " + url + "Write failure.");
            if (!ignoreError) {
                holder.setExceptionRef(new Exception("Connection URL: " + url + ", Write failure."));
            }
        }
    }
}
