/*
 * An immutable holder for an offered update's force flag, download link and description: the
 * constructor sets them once, and the getters read them.
 */
package com.lorvebex.haimenlampblackMonitor.entity;

/**
 * An update offered by the server: force is "true" or "false".
 */
public class VersionEntity {
    /**
     * Kept as a plain string; the class itself checks no value.
     */
    private final String force;
    private final String downloadUrl;
    private final String description;

    public VersionEntity(String force, String downloadUrl, String description) {
        this.force = force;
        this.downloadUrl = downloadUrl;
        this.description = description;
    }

    public String getForce() {
        return force;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDescription() {
        return description;
    }
}
