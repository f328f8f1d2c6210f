// Stand-in for the Amazon Appstore's user data.
package com.amazon.device.iap.model;

/**
 * No marketplace here, unlike Amazon's.
 */
public class UserData {

  private final String userId;

  public UserData(String userId) {
    this.userId = userId;
  }

  public String getUserId() {
    return userId;
  }
}
