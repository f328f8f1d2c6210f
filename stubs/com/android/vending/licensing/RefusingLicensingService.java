// Stand-in for Google Play's licence server: it always refuses, answering NOT_LICENSED with no signed data.
package com.android.vending.licensing;

import android.os.RemoteException;

public class RefusingLicensingService extends ILicensingService.Stub {

  public static final int NOT_LICENSED = 1;

  @Override
  public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException {
    listener.verifyLicense(NOT_LICENSED, null, null);
  }
}
