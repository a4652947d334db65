/*
 * Holds one api_access row as APIAccessDAO.map builds it; fields are set only by the constructor,
 * and only userId and apiKey have getters.
 */
package com.renvalor.common.entity;

public class APIAccessData {

    private int userId;
    private String apiKey;
    private int maxCount;
    private int timePeriod;
    private String ipAddress;

    public APIAccessData(int userId, String apiKey, int maxCount, int timePeriod, String ipAddress) {
        this.userId = userId;
        this.apiKey = apiKey;
        this.maxCount = maxCount;
        this.timePeriod = timePeriod;
        this.ipAddress = ipAddress;
    }

    public int getUserId() {
        return userId;
    }

    public String getApiKey() {
        return apiKey;
    }
}
