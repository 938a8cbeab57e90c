/*
 * Stand-in for the phone around the app under Robolectric: the Application that
 * robolectric.properties names installs the Android keystore stand-in in each sandbox, since each
 * sandbox has its own class loader. The app itself declares no Application class.
 */
package bd.folafolkhujun.live.stubs;

import android.app.Application;

import java.security.Security;

public final class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }
}
