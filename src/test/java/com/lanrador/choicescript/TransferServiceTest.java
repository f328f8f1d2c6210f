/*
 * Tests TransferService end to end through CompanionApp, with the Google and Amazon store stubs
 * and licensing stubs answering on the main looper. Each test fills the stubs' static lists before
 * building the companion, because the stubs copy those lists when they are queried. A test then
 * sends requests and checks the Bundle each reply carries. Polling with arg1 0 reads the current
 * state, and arg1 1 starts an ad-free purchase.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;
import com.android.vending.licensing.RefusingLicensingService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class TransferServiceTest {

  /**
   * The stub stores are static and outlive a test, so without this their purchases and the
   * approval flag would carry into the next test.
   */
  @After
  public void resetStores() {
    BillingClient.PURCHASES.clear();
    PurchasingService.RECEIPTS.clear();
    PurchasingService.approvePurchases = false;
  }

  @Test
  public void googleTransferSendsPurchasesAndLicenceOnceBothAnswered() throws Exception {
    // Holds one purchased item and one pending item. The reply below is expected to map the
    // purchased sku to its token and to list only the pending sku under prePurchased.
    BillingClient.PURCHASES.add(new Purchase("token-adfree", Purchase.PurchaseState.PURCHASED, "adfree"));
    BillingClient.PURCHASES.add(new Purchase("token-pending", Purchase.PurchaseState.PENDING, "fullgame"));
    CompanionApp companion = new CompanionApp("org.hostedgames.omnibus", new RefusingLicensingService());

    // The looper has not run yet, so this first reply is expected not to be ready. The idling
    // inside that request lets the second reply be ready.
    assertFalse(companion.request(0).containsKey("ready"));

    Bundle reply = companion.request(0);
    assertTrue(reply.getBoolean("ready"));
    assertEquals(Map.of("adfree", "token-adfree"), reply.getSerializable("iaps"));
    assertEquals(List.of("fullgame"), List.of(reply.getStringArray("prePurchased")));
    assertEquals("com.lanrador.broadway", reply.getString("packageName"));
    assertEquals(RefusingLicensingService.NOT_LICENSED, reply.getInt("responseCode"));
  }

  @Test
  public void licenceErrorClearsReplyAndChecksLicenceAgain() throws Exception {
    // Uses an array because the anonymous stub must change the count, and a captured local int
    // cannot be reassigned.
    int[] checks = {0};
    CompanionApp companion = new CompanionApp("com.lanrador.omnibus", new ILicensingService.Stub() {
      @Override
      public void checkLicense(long nonce, String packageName, ILicenseResultListener listener)
          throws RemoteException {
        checks[0]++;
        throw new RemoteException("unreachable");
      }
    });
    // Runs the answers that were posted at creation before any request, so the first check has
    // already failed by the time of the first poll.
    shadowOf(Looper.getMainLooper()).idle();

    // A failed check is expected to leave the reply not ready and to be tried again on the next
    // request, so the count goes from 1 to 2.
    assertFalse(companion.request(0).containsKey("ready"));
    assertEquals(1, checks[0]);
    companion.request(0);
    assertEquals(2, checks[0]);
  }

  @Test
  public void otherCallerGetsNullReply() throws Exception {
    CompanionApp companion = new CompanionApp("com.example.other", new RefusingLicensingService());

    // A caller outside the accepted packages gets a reply with no payload, which CompanionApp
    // returns as null.
    assertNull(companion.request(0));
  }

  @Test
  public void amazonTransferSendsReceiptsByLastSkuSegment() throws Exception {
    // This makes Flavor.currentFlavor() return AMAZON, so the Amazon stub answers instead of
    // BillingClient.
    ShadowBuild.setManufacturer("Amazon");
    // The canceled adfree receipt is expected to be dropped. Only fullgame stays, keyed by the
    // part after the last dot, so "com.lanrador.broadway.fullgame" becomes "fullgame".
    PurchasingService.RECEIPTS.add(new Receipt("r1", "com.lanrador.broadway.fullgame", false));
    PurchasingService.RECEIPTS.add(new Receipt("r2", "com.lanrador.broadway.adfree", true));
    CompanionApp companion = new CompanionApp("org.hostedgames.omnibus", new RefusingLicensingService());
    shadowOf(Looper.getMainLooper()).idle();

    Bundle reply = companion.request(0);
    assertTrue(reply.getBoolean("ready"));
    Map<?, ?> iaps = (Map<?, ?>) reply.getSerializable("iaps");
    assertEquals(1, iaps.size());
    // Each value is a JSON string and is expected to carry the receipt's fields plus the stub's
    // USER_ID and sandbox true from IS_SANDBOX_MODE.
    JSONObject receipt = new JSONObject((String) iaps.get("fullgame"));
    assertEquals("r1", receipt.getString("receiptId"));
    assertEquals(PurchasingService.USER_ID, receipt.getString("userId"));
    assertTrue(receipt.getBoolean("sandbox"));
  }

  @Test
  public void amazonAdFreePurchaseAwaitsTheStoreAndReportsItsAnswer() throws Exception {
    ShadowBuild.setManufacturer("Amazon");
    CompanionApp companion = new CompanionApp("org.hostedgames.omnibus", new RefusingLicensingService());
    shadowOf(Looper.getMainLooper()).idle();

    // With arg1 1 the immediate reply holds only awaitingPurchase. Because approvePurchases is
    // false, the stub answers FAILED, and the next poll reports that.
    Bundle awaiting = companion.request(1);
    assertTrue(awaiting.getBoolean("awaitingPurchase"));
    assertEquals(1, awaiting.size());
    assertTrue(companion.request(0).getBoolean("purchaseFailed"));

    // Once purchases are approved, the stub adds a new receipt to RECEIPTS, and the following poll
    // is expected to list adfree.
    PurchasingService.approvePurchases = true;
    companion.request(1);
    Map<?, ?> iaps = (Map<?, ?>) companion.request(0).getSerializable("iaps");
    assertTrue(iaps.containsKey("adfree"));
  }
}
