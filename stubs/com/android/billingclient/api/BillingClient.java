// Stand-in for Google Play Billing's client: it answers on the main looper from PURCHASES, the purchases its
// store holds. The store is unpaid: it holds none unless a test adds them.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

  public static final List<Purchase> PURCHASES = new ArrayList<>();

  private final Handler handler = new Handler(Looper.getMainLooper());

  public interface BillingResponseCode {
    int OK = 0;
  }

  public interface SkuType {
    String INAPP = "inapp";
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public static class Builder {
    /**
     * The listener is dropped here, so it never hears of new purchases, unlike Play's client.
     */
    public Builder setListener(PurchasesUpdatedListener listener) {
      return this;
    }

    public Builder enablePendingPurchases() {
      return this;
    }

    public BillingClient build() {
      return new BillingClient();
    }
  }

  public void startConnection(BillingClientStateListener listener) {
    handler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
  }

  /**
   * skuType is ignored.
   */
  public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
    List<Purchase> purchases = new ArrayList<>(PURCHASES);
    handler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
  }
}
