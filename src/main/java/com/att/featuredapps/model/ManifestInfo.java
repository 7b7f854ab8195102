package com.att.featuredapps.model;

/**
 * One promotion package file named by the manifest
 */
@SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
public final class ManifestInfo implements Comparable<ManifestInfo> {
    /**
     * Creation time of the package
     */
    public long created;
    /**
     * Target device, "t" for tablets
     */
    public String device;
    /**
     * File format
     */
    public String format;
    /**
     * Package kind, "f" for the first-start package
     */
    public String pack;
    /**
     * Download location
     */
    public String uri;

    @Override
    public int compareTo(ManifestInfo another) {
        // Ascending by creation time, oldest first.
        return created > another.created ? 1 : created < another.created ? -1 : 0;
    }
}
