/*
 * Picks AMAZON when the device maker is "Amazon" in any case, else GOOGLE.
 */
package com.lanrador.choicescript;

import android.os.Build;

public enum Flavor {
  GOOGLE, AMAZON;

  public static Flavor currentFlavor() {
    return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) ? AMAZON : GOOGLE;
  }
}
