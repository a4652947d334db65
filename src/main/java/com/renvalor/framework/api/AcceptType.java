/*
 * Response formats an API may answer in, each with its MIME content type; only JSON exists.
 */
package com.renvalor.framework.api;

public enum AcceptType {
    JSON("application/json");

    private String contentType;

    private AcceptType(String contentType) {
        this.contentType = contentType;
    }

    public String contentType() {
        return contentType;
    }
}
