// Stand-in for the Amazon Appstore's purchasing service. Every answer is posted on the main looper. Its store
// holds RECEIPTS (none at first) for the user USER_ID, and a purchase fails unless a test sets approvePurchases.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class PurchasingService {

  /**
   * This is fixed at true here, while the real value depends on whether the app runs in the
   * sandbox.
   */
  public static final boolean IS_SANDBOX_MODE = true;
  public static final String USER_ID = "stand-in-user";
  public static final List<Receipt> RECEIPTS = new ArrayList<>();
  public static boolean approvePurchases = false;

  private static PurchasingListener listener;

  public static void registerListener(Context context, PurchasingListener purchasingListener) {
    listener = purchasingListener;
  }

  public static void getUserData() {
    post(() -> listener.onUserDataResponse(
        new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, new UserData(USER_ID))));
  }

  /**
   * The reset argument is ignored and every call answers with all of RECEIPTS, whereas the real
   * service gives only changes since the last call when reset is false.
   */
  public static void getPurchaseUpdates(boolean reset) {
    List<Receipt> receipts = new ArrayList<>(RECEIPTS);
    post(() -> listener.onPurchaseUpdatesResponse(
        new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts)));
  }

  public static void purchase(String sku) {
    Receipt receipt = approvePurchases ? new Receipt(UUID.randomUUID().toString(), sku, false) : null;
    if (receipt != null) {
      RECEIPTS.add(receipt);
    }
    PurchaseResponse.RequestStatus status =
        receipt != null ? PurchaseResponse.RequestStatus.SUCCESSFUL : PurchaseResponse.RequestStatus.FAILED;
    post(() -> listener.onPurchaseResponse(new PurchaseResponse(status, new UserData(USER_ID), receipt)));
  }

  private static void post(Runnable answer) {
    new Handler(Looper.getMainLooper()).post(answer);
  }
}
