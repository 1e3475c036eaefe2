/*
 * Checks under Robolectric that starting the app launches BackgroundService. It also checks that
 * the service runs in the foreground with a notification on its own channel, and that each GPS fix
 * it gets is stored in prefs() as GeoX (latitude) and GeoY (longitude) until the service is
 * destroyed. The test builds the service by hand from the captured intent, so create and
 * startCommand run in the test's order. The helper move feeds fixes through the shadow location
 * manager.
 */
package service;

import static com.brisarex.hunter.HunterTestSupport.app;
import static com.brisarex.hunter.HunterTestSupport.idle;
import static com.brisarex.hunter.HunterTestSupport.prefs;
import static com.brisarex.hunter.HunterTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.jallaza.hunter.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    private static void move(ShadowLocationManager locations, double latitude, double longitude) {
        // Advancing the main looper's clock by two minutes before each fix gives the fix a later
        // elapsed-realtime stamp than the one before. It also runs any work the service posted in
        // the meantime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        idle();
    }

    @Test
    public void keepsTheLocationInTheForegroundWhileRunning() {
        start(null);
        Application app = (Application) app();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());

        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<BackgroundService> service =
                Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
        assertEquals(app.getString(R.string.default_notification_channel_id) + "_service",
                shadowOf(service.get()).getLastForegroundNotification().getChannelId());

        move(locations, -33.5, -70.25);
        assertEquals(-33.5, prefs().getDouble("GeoX"), 0);
        assertEquals(-70.25, prefs().getDouble("GeoY"), 0);
        // After destroy, the later fix at 4.5, -74 must leave GeoX at -33.5, which shows that
        // updates stop with the service.
        service.destroy();
        move(locations, 4.5, -74);
        assertEquals(-33.5, prefs().getDouble("GeoX"), 0);
    }
}
