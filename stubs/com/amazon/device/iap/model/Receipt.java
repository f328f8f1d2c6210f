// Stand-in for the Amazon Appstore's purchase receipt.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt {

  private final String receiptId;
  private final String sku;
  private final boolean canceled;

  public Receipt(String receiptId, String sku, boolean canceled) {
    this.receiptId = receiptId;
    this.sku = sku;
    this.canceled = canceled;
  }

  public String getSku() {
    return sku;
  }

  public boolean isCanceled() {
    return canceled;
  }

  /**
   * Holds only receiptId and sku, while the real JSON also carries the product type and dates.
   */
  public JSONObject toJSON() {
    try {
      return new JSONObject().put("receiptId", receiptId).put("sku", sku);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }
}
