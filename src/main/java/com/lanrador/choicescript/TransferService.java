/*
 * Lets another app, through a bound Messenger, fetch this app's in-app purchases and a license
 * signature so they can be carried over. onCreate starts the store work for the build flavor. For
 * Amazon it sends purchase-update and user-data requests. Otherwise it sets up a billing client
 * and a licensing check. Store callbacks write their results into volatile fields and the shared
 * bundle. Each incoming message checks readiness, marks the bundle "ready" once all needed data
 * has arrived, and replies with it, so callers keep sending until "ready" appears.
 */
package com.lanrador.choicescript;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;
import com.lanrador.broadway.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferService extends Service implements PurchasingListener, PurchasesUpdatedListener, BillingClientStateListener, PurchasesResponseListener {

  private static final String LOG_TAG = "TransferService";

  // Packages that may request the transfer data
  private static final HashSet<String> allowedCallers = new HashSet<>(Arrays.asList("org.hostedgames.omnibus", "com.lanrador.omnibus"));


  /**
   * Written as responseCode when the licensing call throws; the handler then discards the bundle
   * and schedules a fresh license check.
   */
  private static final int ERROR_CONTACTING_SERVER = 257;

  private final Messenger messenger = new Messenger(new TransferHandler());
  /**
   * Reply state built up across the license callback, the purchase callbacks and the handler, and
   * sent as the reply object; it is replaced only after a license error.
   */
  private Bundle bundle = new Bundle();
  private String[] prePurchased;
  /**
   * Cleared in onCreate when every known product is pre-purchased, so no billing query is made and
   * the handler skips the purchase list.
   */
  private volatile boolean billingRequired = true;
  private volatile boolean licenseResult = false;
  private volatile boolean licenseFailed = false;
  private volatile String amazonUserId;
  private volatile List<Receipt> amazonReceipts;
  private volatile boolean amazonFailed = false;
  private volatile List<Purchase> googlePurchases;
  private volatile Message storedMessage;
  /**
   * True from a purchase request until onPurchaseResponse; while set, every message gets only an
   * awaitingPurchase reply.
   */
  private volatile boolean awaitingPurchase = false;
  private BillingClient billingClient;

  @Override
  public void onCreate() {
    Log.v(LOG_TAG, "onCreate");
    prePurchased = getApplication().getResources().getStringArray(R.array.prePurchasedProducts);

    if (Flavor.currentFlavor() == Flavor.AMAZON) {
      PurchasingService.registerListener(this, this);
      PurchasingService.getPurchaseUpdates(true);
      PurchasingService.getUserData();
    } else {
      String[] knownProducts = getApplication().getResources().getStringArray(R.array.knownProducts);
      // Compares only the array lengths, e.g. 3 known and 3 pre-purchased products means no
      // billing is needed.
      if (prePurchased.length == knownProducts.length) {
        // We know about all products
        billingRequired = false;
      } else {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        List<ResolveInfo> resolveInfos = getApplication().getPackageManager().queryIntentServices(intent, 0);
        // Only logged; the client is still built, and failed setup is retried in
        // onBillingSetupFinished.
        if (resolveInfos == null || resolveInfos.isEmpty()) {
          Log.e(LOG_TAG, "No billing service");
        }
        billingClient = BillingClient.newBuilder(getApplicationContext()).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
      }
      // With nothing pre-purchased there is no signature to send, so the license part counts as
      // ready at once.
      if (prePurchased.length == 0) {
        licenseResult = true;
      } else {
        getLicense();
      }

    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    Log.v(LOG_TAG, "onBind");
    return messenger.getBinder();
  }


  private class TransferHandler extends Handler {
    @Override
    public void handleMessage(final Message message) {
      Log.v(LOG_TAG, "handleMessage");

      // Message.sendingUid exists only from Lollipop on, so on older versions the caller check is
      // skipped.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        String callingPackage = getApplicationContext().getPackageManager().getNameForUid(message.sendingUid);
        if (!allowedCallers.contains(callingPackage)) {
          Log.e(LOG_TAG, "Invalid calling package: " + callingPackage);
          try {
            message.replyTo.send(Message.obtain(null, 0, null));
          } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed sending empty reply", e);
          }
          return;
        }
      }

      if (Flavor.currentFlavor() == Flavor.AMAZON) {
        // arg1 == 1 asks to buy the SKU formed from the package name plus ".adfree"; the answer
        // arrives later in onPurchaseResponse.
        if (message.arg1 == 1) { // purchase request
          // reply right away to let it know we're polling
          awaitingPurchase = true;
          String developerAdFreeSku = getPackageName() + ".adfree";
          PurchasingService.purchase(developerAdFreeSku);
          storedMessage = message;
          storedMessage.arg1 = 0;
        }
        // Also reached by the purchase request itself, so the caller hears at once that it should
        // keep polling.
        if (awaitingPurchase) {
          Bundle awaitingBundle = new Bundle();
          awaitingBundle.putBoolean("awaitingPurchase", true);
          Log.v(LOG_TAG, "Replying: " + awaitingBundle);
          Message awaitingMessage = Message.obtain(null, 0, awaitingBundle);
          try {
            message.replyTo.send(awaitingMessage);
          } catch (RemoteException e) {
            Log.e(LOG_TAG, "Couldn't reply: " + e.getMessage(), e);
          }
          return;
        }

        // Grab the most recent data to check if we're ready
        List<Receipt> receipts = amazonReceipts;
        String userId = amazonUserId;
        if (receipts != null && userId != null) {
          HashMap<String, String> productIdsToData = new HashMap<>();
          for (Receipt receipt : receipts) {
            // Null and canceled receipts are skipped; if two receipts reduce to the same id, the
            // later one wins.
            if (receipt != null && !receipt.isCanceled()) {
              // Convert e.g. com.lanrador.dracularising.something to something
              String[] nameTokens = receipt.getSku().split("\\.");
              String strippedProductId = nameTokens[nameTokens.length - 1];
              JSONObject jsonObject = receipt.toJSON();
              try {
                jsonObject.put("sandbox", PurchasingService.IS_SANDBOX_MODE);
                jsonObject.put("userId", userId);
              } catch (JSONException e) {
                throw new RuntimeException(e);
              }
              productIdsToData.put(strippedProductId, jsonObject.toString());
            }
          }

          bundle.putString("packageName", getPackageName());
          bundle.putSerializable("iaps", productIdsToData);
          bundle.putStringArray("prePurchased", prePurchased);
          bundle.putBoolean("ready", true);
        } else {
          Log.e(LOG_TAG, "Not ready, userId: " + userId + " receipts: " + receipts);
        }

        // If an earlier request failed, fetch the purchases and user data again
        if (amazonFailed) {
          PurchasingService.getPurchaseUpdates(true);
          PurchasingService.getUserData();
          amazonFailed = false;
        }
      } else {
        boolean billingReady = !billingRequired || googlePurchases != null;
        // This local hides the field, so the reset further down writes the field through the
        // qualified name.
        boolean licenseResult = TransferService.this.licenseResult;
        if (billingReady && licenseResult) { // both are ready (or not needed)
          Log.v(LOG_TAG, "Computing transfer result");
          HashMap<String, String> productIdsToTokens = new HashMap<>();
          if (billingRequired) {
            for (Purchase purchase : googlePurchases) {
              // Pending purchases are left out; a purchase listing several SKUs maps each of them
              // to the same token.
              if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                continue;
              }
              String token = purchase.getPurchaseToken();
              for (String sku : purchase.getSkus()) {
                productIdsToTokens.put(sku, token);
              }
            }
          }

          bundle.putString("packageName", getPackageName());
          bundle.putSerializable("iaps", productIdsToTokens);
          bundle.putStringArray("prePurchased", prePurchased);
          bundle.putBoolean("ready", true);
        } else {
          Log.e(LOG_TAG, "Not ready, initialized: " + billingReady + " license: " + licenseResult);
        }
        // A failed license check is started again here, at most once per failure, because the flag
        // is cleared.
        if (!licenseResult && licenseFailed) {
          getLicense();
          licenseFailed = false;
        }
        // The error bundle is swapped for an empty one before the reply, so the caller gets no
        // "ready" and polls again. By then the retry above is queued for the next message.
        if (bundle.getInt("responseCode") == ERROR_CONTACTING_SERVER) {
          TransferService.this.licenseResult = false;
          licenseFailed = true;
          bundle = new Bundle();
        }
      }

      Log.v(LOG_TAG, "Replying: " + bundle);
      // The shared bundle itself is the reply object, so keys added by earlier callbacks, such as
      // purchaseFailed, go out in every later reply.
      Message replyMessage = Message.obtain(null, 0, bundle);
      try {
        message.replyTo.send(replyMessage);
      } catch (RemoteException e) {
        Log.e(LOG_TAG, "Couldn't reply: " + e.getMessage(), e);
      }
    }
  }

  @Override
  public void onProductDataResponse(ProductDataResponse response) {
  }

  @Override
  public void onUserDataResponse(UserDataResponse response) {
    Log.v(LOG_TAG, "onUserDataResponse: " + response);
    // A failure only sets the flag, and the next handler call re-requests; the user id is stored
    // either way.
    if (response.getRequestStatus() != UserDataResponse.RequestStatus.SUCCESSFUL) {
      amazonFailed = true;
    }
    amazonUserId = response.getUserData().getUserId();
  }

  @Override
  public void onPurchaseResponse(PurchaseResponse response) {
    Log.v(LOG_TAG, "onPurchaseResponse " + response);
    PurchaseResponse.RequestStatus status = response.getRequestStatus();
    if (status != PurchaseResponse.RequestStatus.SUCCESSFUL && status != PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {
      // Any status other than success or already-purchased adds this key, which stays in the
      // bundle for all later replies.
      bundle.putBoolean("purchaseFailed", true);
    }

    amazonUserId = response.getUserData().getUserId();
    // The receipt list is replaced with just this purchase's receipt, wrapped in a new mutable
    // list.
    amazonReceipts = new ArrayList<>(Arrays.asList(response.getReceipt()));
    // Clearing the flag lets the next message go on to build the full receipt data.
    awaitingPurchase = false;
  }

  @Override
  public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    Log.v(LOG_TAG, "onPurchaseUpdatesResponse: " + response);
    if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
      amazonFailed = true;
    }
    // Replaces any receipts kept from an earlier purchase response.
    amazonReceipts = response.getReceipts();
  }

  /**
   * Binds the Play licensing service and calls checkLicense with nonce 0. The result code, signed
   * data and signature go into the bundle for the receiving app to verify. licenseResult is set on
   * either the callback or a RemoteException, so the handler stops waiting in both cases.
   */
  private void getLicense() {
    Log.v(LOG_TAG, "Fetching license signature");

    Intent licenseIntent = new Intent("com.android.vending.licensing.ILicensingService");
    licenseIntent.setPackage("com.android.vending");
    ServiceConnection connection = new ServiceConnection() {
      public void onServiceConnected(ComponentName name, IBinder service) {
        Log.v(LOG_TAG, "getLicense onServiceConnected");
        ILicensingService licensingService = ILicensingService.Stub.asInterface(service);

        try {
          licensingService.checkLicense(
              0,
              getApplication().getPackageName(),
              new ILicenseResultListener.Stub() {
                @Override
                public void verifyLicense(int responseCode, String signedData, String signature) {
                  Log.v(LOG_TAG, "verifyLicense");
                  bundle.putInt("responseCode", responseCode);
                  bundle.putString("signedData", signedData);
                  bundle.putString("signature", signature);
                  licenseResult = true;
                }
              }
          );
        } catch (RemoteException e) {
          bundle.putInt("responseCode", ERROR_CONTACTING_SERVER);
          licenseResult = true;
          Log.e(LOG_TAG, "Error checking license", e);
        }
      }

      public void onServiceDisconnected(ComponentName name) {
        Log.v(LOG_TAG, "onServiceDisconnected");
      }
    };
    // A failed bind throws, which ends onCreate or the handler call that started the check.
    if (!getApplication().bindService(licenseIntent, connection, Context.BIND_AUTO_CREATE)) {
      Log.e(LOG_TAG, "Couldn't bindService");
      throw new RuntimeException("Couldn't bindService");
    }
    Log.v(LOG_TAG, "bound licensing service");
  }

  private boolean isOk(BillingResult result) {
    return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
  }

  @Override
  public void onBillingSetupFinished(BillingResult result) {
    Log.v(LOG_TAG, "onBillingSetupFinished");
    // On success the owned in-app purchases are queried; on any other result the connection is
    // restarted at once, repeating until setup succeeds.
    if (isOk(result)) {
      billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
    } else {
      billingClient.startConnection(this);
    }
  }

  @Override
  public void onBillingServiceDisconnected() {
    // Only logged; no reconnect is attempted after a disconnect.
    Log.v(LOG_TAG, "onBillingServiceDisconnected");
  }

  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    // Only logged; purchase data reaches the handler only through onQueryPurchasesResponse.
    Log.v(LOG_TAG, "onPurchasesUpdated " + result);
  }

  @Override
  public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
    if (isOk(result)) {
      googlePurchases = purchases;
    } else {
      // On failure the query is resent; googlePurchases stays null meanwhile, so the handler keeps
      // reporting not ready.
      billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
    }
  }
}
