// Stand-in for Google Play's licensing result callback interface.
package com.android.vending.licensing;

import android.os.Binder;
import android.os.RemoteException;

public interface ILicenseResultListener {
  void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;

  abstract class Stub extends Binder implements ILicenseResultListener {
  }
}
