/*
 * Builds one push helper at process start, restores its SDK, and exposes it through push().
 */
package pro.lorvemex.user;

import android.app.Application;

public final class UserApplication extends Application {
  private UserPush push;

  @Override
  public void onCreate() {
    super.onCreate();
    push = new UserPush(this);
    push.restoreSdk();
  }

  UserPush push() {
    return push;
  }
}
