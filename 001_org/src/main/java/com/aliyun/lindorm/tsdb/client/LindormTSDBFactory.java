/*
 * Maps ClientOptions onto connection properties, opens a protobuf Avatica connection to the
 * options' url through a fresh HADriver, selects the default database as schema and wraps the
 * connection in a client with the batch size; a SQLException from this becomes a
 * LindormTSDBException.
 */
package com.aliyun.lindorm.tsdb.client;

import com.aliyun.lindorm.tsdb.client.exception.LindormTSDBException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.calcite.avatica.remote.HADriver;

/**
 * Connects clients through {@link HADriver}, with the options as the driver's properties.
 */
public class LindormTSDBFactory {

    public static LindormTSDBClient connect(ClientOptions options) {
        Properties info = new Properties();
        info.setProperty(HADriver.LINDORM_TSDB_DRIVER_CONNECT_TIMEOUT, String.valueOf(options.connectTimeoutMs));
        info.setProperty("maxRetries", String.valueOf(options.maxRetries));
        info.setProperty("schemaPolicy", options.schemaPolicy.name());
        // Credentials are sent only as a pair.
        if (options.username != null && options.password != null) {
            info.setProperty("user", options.username);
            info.setProperty("password", options.password);
        }
        HADriver driver = new HADriver();
        // The same properties go both to the driver and to connect.
        driver.setConnectionInfo(info);
        try {
            Connection connection = driver.connect(
                    "jdbc:avatica:remote:url=" + options.url + ";serialization=protobuf", info);
            connection.setSchema(options.defaultDatabase);
            return new LindormTSDBClient(connection, options.batchSize);
        } catch (SQLException e) {
            throw new LindormTSDBException(e);
        }
    }
}
