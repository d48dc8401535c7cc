// Stand-in for the TMAP EDC SDK's MimeType (not served by any registry).
package com.skt.tmap.standard.network;

/**
 * Content type of a request and of its reply; the value is sent as Accept and Content-Type.
 */
public enum MimeType {
    XML("application/xml"),
    Binary("application/octet-stream");

    private final String value;

    MimeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
