// Stand-in for the Amazon Appstore's answer to a request for the user's receipts.
package com.amazon.device.iap.model;

import java.util.List;

public class PurchaseUpdatesResponse {

  /**
   * Only SUCCESSFUL; Amazon's also has FAILED and NOT_SUPPORTED.
   */
  public enum RequestStatus { SUCCESSFUL }

  private final RequestStatus requestStatus;
  private final List<Receipt> receipts;

  public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts) {
    this.requestStatus = requestStatus;
    this.receipts = receipts;
  }

  public RequestStatus getRequestStatus() {
    return requestStatus;
  }

  public List<Receipt> getReceipts() {
    return receipts;
  }
}
