package com.lanrador.choicescript;

import com.android.vending.licensing.RefusingLicensingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

// Starts the service under Robolectric and plays the companion app against the unpaid store stand-ins: one
// request, then one plain poll, printing each reply. System properties: caller, arg1, manufacturer.
@RunWith(RobolectricTestRunner.class)
public class TransferServiceExample {

  @Test
  public void run() throws Exception {
    // Only a manufacturer of Amazon, in any case, selects the Amazon store.
    if (System.getProperty("manufacturer") != null) {
      ShadowBuild.setManufacturer(System.getProperty("manufacturer"));
    }
    CompanionApp companion = new CompanionApp(System.getProperty("caller", "org.hostedgames.omnibus"),
        new RefusingLicensingService());
    System.out.println("Reply: " + companion.request(Integer.getInteger("arg1", 0)));
    // A plain poll with arg1 0 shows what the stores' answers changed during the first request's
    // idle.
    System.out.println("Reply: " + companion.request(0));
  }
}
