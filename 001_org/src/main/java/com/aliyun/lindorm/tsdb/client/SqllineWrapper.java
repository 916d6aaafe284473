/*
 * Launches the SqlLine command-line shell by passing every argument straight to SqlLine.main.
 */
package com.aliyun.lindorm.tsdb.client;

import sqlline.SqlLine;

public class SqllineWrapper {

    public SqllineWrapper() {
    }

    public static void main(String[] args) throws Exception {
        SqlLine.main(args);
    }
}
