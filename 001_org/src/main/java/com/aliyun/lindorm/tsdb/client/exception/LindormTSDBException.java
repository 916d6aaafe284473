package com.aliyun.lindorm.tsdb.client.exception;

import java.sql.SQLException;

/**
 * A failure that the server answered with, carrying its error code and SQL state.
 */
public class LindormTSDBException extends RuntimeException {
    private final int code;
    private final String sqlstate;

    public LindormTSDBException(SQLException cause) {
        super(cause.getMessage(), cause);
        this.code = cause.getErrorCode();
        this.sqlstate = cause.getSQLState();
    }

    public int getCode() {
        return code;
    }

    public String getSqlstate() {
        return sqlstate;
    }
}
