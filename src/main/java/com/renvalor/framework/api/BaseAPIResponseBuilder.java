package com.renvalor.framework.api;

import com.google.gson.Gson;

public class BaseAPIResponseBuilder {

    /**
     * Fills the response and returns it as JSON text; used for successes as well as errors.
     */
    public static String buildBaseErrorResponse(BaseJSONResponse response, String reason, String description,
                                                AcceptType acceptType, String xmlRootElement, boolean status) {
        response.setStatus(status);
        response.setReason(reason);
        response.setDescription(description);
        // Uses a new Gson per call. Gson's defaults leave out null fields, such as an unset
        // reason.
        return new Gson().toJson(response);
    }
}
