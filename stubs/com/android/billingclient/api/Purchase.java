// Stand-in for Google Play Billing's purchase record.
package com.android.billingclient.api;

import java.util.Arrays;
import java.util.List;

public class Purchase {

  public interface PurchaseState {
    int PURCHASED = 1;
    int PENDING = 2;
  }

  private final List<String> skus;
  private final String purchaseToken;
  private final int purchaseState;

  /**
   * Built from plain fields here, whereas the real class parses the store's signed purchase JSON.
   */
  public Purchase(String purchaseToken, int purchaseState, String... skus) {
    this.skus = Arrays.asList(skus);
    this.purchaseToken = purchaseToken;
    this.purchaseState = purchaseState;
  }

  public List<String> getSkus() {
    return skus;
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public int getPurchaseState() {
    return purchaseState;
  }
}
