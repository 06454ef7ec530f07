/*
 * Part of the device stand-in (see Device): HostServiceShadow for IntentService, whose instances Robolectric would
 * otherwise give a shadow that is not a HostServiceShadow, so its stopSelf would fail.
 */
package stubs.host;

import android.app.IntentService;

import org.robolectric.annotation.Implements;

@Implements(IntentService.class)
public class HostIntentServiceShadow extends HostServiceShadow {
}
