/*
 * Stand-in for the Amazon In-App Purchasing API v2 model: the answer to PurchasingService.getUserData.
 */
package com.amazon.device.iap.model;

/**
 * Takes any values, null included; Amazon's class validates requestId and status when built.
 */
public final class UserDataResponse {

    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus status;
    private final UserData userData;

    public UserDataResponse(RequestId requestId, RequestStatus status, UserData userData) {
        this.requestId = requestId;
        this.status = status;
        this.userData = userData;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public UserData getUserData() {
        return userData;
    }
}
