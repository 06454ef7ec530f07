/*
 * Part of the device stand-in (see Device): tells the host's service manager (Services) when a service stops itself.
 */
package stubs.host;

import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

@Implements(Service.class)
public class HostServiceShadow extends ShadowService {
    @RealObject
    private Service mReal;

    @Implementation
    @Override
    protected void stopSelf() {
        super.stopSelf();
        // Unlike ShadowService alone, which only records the stop, this stop can destroy the
        // service.
        Services.stoppedSelf(mReal, -1);
    }

    @Implementation
    @Override
    protected void stopSelf(int startId) {
        super.stopSelf(startId);
        Services.stoppedSelf(mReal, startId);
    }
}
