package com.solteria.carkit.customer;

/**
 * A release offered by the update server, parsed from its JSON answer (Gson): version name,
 * release notes separated by ";" and the download URL.
 */
public class ClientVersion {
    private String version;
    private String description;
    /**
     * Field names are the JSON keys Gson maps by, so renaming a field breaks parsing.
     */
    private String version_url;

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion_url() {
        return version_url;
    }
}
