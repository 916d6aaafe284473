package com.aliyun.lindorm.tsdb.client.model;

/**
 * The version that the server reports about itself.
 */
public class Version {
    private final String fullRevision;

    public Version(String fullRevision) {
        this.fullRevision = fullRevision;
    }

    public String getFullRevision() {
        return fullRevision;
    }
}
