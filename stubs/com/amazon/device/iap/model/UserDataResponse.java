// Stand-in for the Amazon Appstore's answer to a user data request.
package com.amazon.device.iap.model;

public class UserDataResponse {

  /**
   * Amazon's also has FAILED and NOT_SUPPORTED.
   */
  public enum RequestStatus { SUCCESSFUL }

  private final RequestStatus requestStatus;
  private final UserData userData;

  public UserDataResponse(RequestStatus requestStatus, UserData userData) {
    this.requestStatus = requestStatus;
    this.userData = userData;
  }

  public RequestStatus getRequestStatus() {
    return requestStatus;
  }

  public UserData getUserData() {
    return userData;
  }
}
