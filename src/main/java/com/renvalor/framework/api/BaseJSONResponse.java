/*
 * Status, reason and description of an API reply; BaseAPIResponseBuilder sets all three and Gson
 * serializes the fields, so no getters are needed.
 */
package com.renvalor.framework.api;

public class BaseJSONResponse {

    private boolean status;
    private String reason;
    private String description;

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
