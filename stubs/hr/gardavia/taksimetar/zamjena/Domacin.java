/*
 * The application object under Robolectric, the stand-in host (robolectric.properties names it):
 * it installs the "AndroidKeyStore" stand-in, which a device has built in.
 */
package hr.gardavia.taksimetar.zamjena;

import android.app.Application;

import java.security.Security;

public class Domacin extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KljucevaSpremiste());
    }
}
