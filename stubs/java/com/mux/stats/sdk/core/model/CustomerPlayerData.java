// Stand-in for the Mux analytics SDK (an analytics service, not served).
package com.mux.stats.sdk.core.model;

public class CustomerPlayerData {
    private String environmentKey;
    private String viewerUserId;
    private String subPropertyId;

    public String getEnvironmentKey() {
        return environmentKey;
    }

    public void setEnvironmentKey(String environmentKey) {
        this.environmentKey = environmentKey;
    }

    public String getViewerUserId() {
        return viewerUserId;
    }

    public void setViewerUserId(String viewerUserId) {
        this.viewerUserId = viewerUserId;
    }

    public String getSubPropertyId() {
        return subPropertyId;
    }

    public void setSubPropertyId(String subPropertyId) {
        this.subPropertyId = subPropertyId;
    }
}
