/*
 * Lets PutCallback store write failures on the sink and read them back.
 */
package com.alibaba.lindorm.connector.tsdb.sink.utils;

public interface ExceptionHolder {
    Exception getExceptionRef();
    void setExceptionRef(Exception e);
}
