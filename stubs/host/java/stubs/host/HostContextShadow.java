/*
 * Part of the device stand-in (see Device): hands the app's service calls to the host's service manager (Services).
 */
package stubs.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl")
public class HostContextShadow extends ShadowContextImpl {
    @RealObject
    private Context mReal;

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        return Services.start(mReal, service);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        return Services.stop(mReal, service);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        // flags is ignored: binding always creates the service, which Android does only with
        // BIND_AUTO_CREATE.
        return Services.bind(mReal, service, connection);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        // Android throws IllegalArgumentException for a connection never bound; here it is
        // ignored.
        Services.unbind(connection);
    }
}
