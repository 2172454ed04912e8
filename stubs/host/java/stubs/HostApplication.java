// Stand-in for the phone starting the app: the app's Application with the host stand-ins installed first.
package stubs;

import com.ixlavio.SubTrans.SubTransApplication;

/** The Application under Robolectric (robolectric.properties names it). */
public class HostApplication extends SubTransApplication {

    @Override
    public void onCreate() {
        // Before super.onCreate: the app's onCreate looks up the dictionary app.
        Host.install(this);
        super.onCreate();
    }
}
