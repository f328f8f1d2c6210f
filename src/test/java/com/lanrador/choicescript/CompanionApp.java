package com.lanrador.choicescript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.android.vending.licensing.ILicensingService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

// Plays the companion app, and Android's part, under Robolectric: registers the licensing service, starts and
// binds TransferService, and sends it requests as the calling package.
class CompanionApp {

  private static final int CALLER_UID = 10123;

  private final List<Bundle> replies = new ArrayList<>();
  private final Messenger service;

  /**
   * caller is the package name the service sees for every call, since all calls carry CALLER_UID.
   */
  CompanionApp(String caller, ILicensingService.Stub licensing) {
    Application application = RuntimeEnvironment.getApplication();
    // A bind to Play's licensing intent now connects, in this process, to the given stub.
    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending"),
        new ComponentName("com.android.vending", "LicensingService"), licensing);
    ShadowBinder.setCallingUid(CALLER_UID);
    shadowOf(application.getPackageManager()).setNameForUid(CALLER_UID, caller);
    // Created without the controller's create(), which would run the stores' answers at once
    TransferService transferService = Robolectric.buildService(TransferService.class).get();
    transferService.onCreate();
    service = new Messenger(transferService.onBind(new Intent(application, TransferService.class)));
  }

  // Sends a request, runs the main looper, and gives what the reply held when it arrived (null for no payload).
  Bundle request(int arg1) throws RemoteException {
    Message message = Message.obtain(null, 0, arg1, 0);
    message.replyTo = new Messenger(new Handler(Looper.getMainLooper(), reply -> {
      // Copied on arrival, so later changes to the same Bundle do not reach the result.
      replies.add(reply.obj == null ? null : new Bundle((Bundle) reply.obj));
      return true;
    }));
    service.send(message);
    // Idling runs the request, the stores' posted answers queued so far and the reply.
    shadowOf(Looper.getMainLooper()).idle();
    // Throws IndexOutOfBoundsException if no reply came while idling.
    return replies.remove(0);
  }
}
