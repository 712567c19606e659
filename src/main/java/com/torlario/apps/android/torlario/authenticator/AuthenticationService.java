/*
 * Bound service that hands the system account manager the binder of an Authenticator, which is
 * created in onCreate before any bind is served.
 */
package com.torlario.apps.android.torlario.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService extends android.app.Service {

  private static final String TAG = AuthenticationService.class.getSimpleName();

  private Authenticator authenticator_;

  @Override
  public void onCreate() {
    authenticator_ = new Authenticator(this);
  }

  @Override
  public void onDestroy() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return authenticator_.getIBinder();
  }
}
