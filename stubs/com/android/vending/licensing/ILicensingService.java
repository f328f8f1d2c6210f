// Stand-in for Google Play's licensing service interface.
package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface ILicensingService {
  void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException;

  abstract class Stub extends Binder implements ILicensingService {
    // Caller and service share one process here, so the binder is the service itself.
    public static ILicensingService asInterface(IBinder binder) {
      return (ILicensingService) binder;
    }
  }
}
