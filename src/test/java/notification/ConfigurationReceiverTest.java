/*
 * Sends two broadcasts addressed by class to ConfigurationReceiver. An option action such as
 * OPCION0_ACTION starts no activity and is only logged under shuffTest. CONFIGURATION starts
 * MainActivity with the extra Configuracion set to ACTIVE. Each send is followed by idle so the
 * receiver has run before the asserts.
 */
package notification;

import static com.brisarex.hunter.HunterTestSupport.app;
import static com.brisarex.hunter.HunterTestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.brisarex.hunter.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationReceiverTest {
    @Test
    public void configurationOpensTheAppAndOptionsAreOnlyLogged() {
        app().sendBroadcast(new Intent("OPCION0_ACTION").setClass(app(), ConfigurationReceiver.class));
        idle();
        assertNull(shadowOf((Application) app()).getNextStartedActivity());
        assertEquals("OPCION0_ACTION", ShadowLog.getLogsForTag("shuffTest").get(0).msg);

        app().sendBroadcast(new Intent("CONFIGURATION").setClass(app(), ConfigurationReceiver.class));
        idle();
        Intent started = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ACTIVE", started.getStringExtra("Configuracion"));
    }
}
