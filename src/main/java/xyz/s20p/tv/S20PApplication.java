/*
 * Creates and starts an UpdateManager and then a SiriControlClient when the application starts,
 * and hands them to other code through accessors.
 */
package xyz.s20p.tv;

import android.app.Application;

public final class S20PApplication extends Application {
  private UpdateManager updates;
  private SiriControlClient siri;

  UpdateManager updates() {
    return updates;
  }

  SiriControlClient siri() {
    return siri;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    updates = new UpdateManager(this);
    updates.start();
    siri = new SiriControlClient(this);
    siri.start();
  }
}
