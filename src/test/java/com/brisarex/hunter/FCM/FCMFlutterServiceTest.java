/*
 * Feeds push messages and new tokens to FCMFlutterService against a local HunterBackend, then
 * checks four outcomes: backend requests, local broadcasts, stored messages and posted
 * notifications. setUp starts the backend and records every broadcast of the three actions the
 * service sends; tearDown stops the backend. The helpers build message JSON, mark the app as
 * backgrounded and read each outcome.
 */
package com.brisarex.hunter.FCM;

import static com.brisarex.hunter.HunterTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.*;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import backend.HunterBackend;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.text.SimpleDateFormat;
import java.util.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import storage.KeyValueStore;

@RunWith(RobolectricTestRunner.class)
public class FCMFlutterServiceTest {
    private HunterBackend backend;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = startBackend();
        IntentFilter filter = new IntentFilter("pushNotification");
        filter.addAction("hunter.PS_RECEIVER");
        filter.addAction("hunter.NATIVETOKEN");
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        stopBackend(backend);
    }

    /**
     * id is an Object so that a test can pass a quoted non-numeric id. JSONObject.quote escapes
     * the text, which lets a nested JSON alert travel inside the message field.
     */
    public static String message(Object id, String type, String subtype, String text) {
        return String.format("{\"id\":%s,\"image\":\"\",\"is_background\":true,\"subtitle\":\"S\",\"title\":\"T\","
                + "\"message\":%s,\"type\":\"%s\",\"subtype\":\"%s\",\"timestamp\":\"2024-01-02 03:04:05\"}",
                id, JSONObject.quote(text), type, subtype);
    }

    private static String parking(int id, String subtype, double latitude, long time) {
        // The alert time uses the same yyyyMMdd HH:mm:ss format as TimeResponse's time.
        return message(id, "SECUREPARKING", subtype, String.format("{\"Alerta\":{\"IdActivo\":9,\"Latitud\":%s,"
                + "\"Longitud\":-77.0,\"FechaHora\":\"%s\"}}", latitude, new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date(time))));
    }

    public static void background() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName(), 1, new String[] {app().getPackageName()});
        // A cached importance makes the app's only process look backgrounded, which switches
        // alerts from broadcasts to notifications.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    private Set<String> paths(int count) throws InterruptedException {
        Set<String> paths = new HashSet<>();
        for (int i = 0; i < count; i++) {
            HunterBackend.Request request = backend.takeRequest(10);
            // Appending idAlert tells alert updates apart, and the set ignores order and repeats,
            // so four requests from two deliveries collapse to two entries.
            paths.add(request.path + request.parameters.getOrDefault("idAlert", ""));
        }
        return paths;
    }

    private List<Long> shown() throws Exception {
        List<Long> ids = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("pushNotification")) {
                ids.add(new JSONObject(intent.getStringExtra("messageJson")).getLong("id"));
            }
        }
        return ids;
    }

    private static boolean stored(long id) {
        return messages().load(id) != null;
    }

    private static int posted() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void pingConfirmsReceptionAfterSyncingTime() throws Exception {
        deliver(message(1, "PING", "PING", "ping"));

        assertEquals(Set.of("/getTime", "/confirmarRecepcionPING"), paths(2));
        // Polled because the time reply is handled asynchronously after the requests are seen.
        await(() -> prefs().getLong("TimeWeb") > 0);
        assertFalse(stored(1));
        assertTrue(broadcasts.isEmpty());
        assertEquals(0, posted());
    }

    @Test
    public void alertIsStoredOnceThenBroadcastInFrontOrPostedBehind() throws Exception {
        deliver(message(2, "ALERTA", "PANIC", "Panic"));
        // The same id sent twice is shown once, yet each delivery still makes its getTime request
        // and its update request.
        deliver(message(2, "ALERTA", "PANIC", "Panic"));
        assertEquals(List.of(2L), shown());
        assertTrue(stored(2));
        assertEquals(Set.of("/getTime", "/requestUpdateStateAlert2"), paths(4));
        assertEquals(0, posted());

        background();
        deliver(message(3, "ALERTA", "PANIC", "Panic"));
        assertTrue(stored(3));
        assertEquals(List.of(2L), shown());
        assertEquals(1, posted());
    }

    @Test
    public void dropsBlockedDefaultAlertsAndMalformedMessages() throws Exception {
        deliver(message(4, "ALERTA", "DEFAULT", "a"));
        prefs().putBoolean("blockDefaultAlert", true);
        deliver(message(5, "ALERTA", "DEFAULT", "b"));
        // The block applies to ALERTA only, so INFORMATIVA with DEFAULT is still shown.
        deliver(message(6, "INFORMATIVA", "DEFAULT", "c"));
        deliver(message(7, "ALERTA", "PANIC", "d"));
        // A non-numeric id and a message missing fields are each dropped with one error logged
        // under the service's tag, which gives the count of 2.
        deliver(message("\"x8\"", "ALERTA", "PANIC", "e"));
        deliver("{\"id\":9,\"type\":\"ALERTA\"}");

        assertEquals(List.of(4L, 6L, 7L), shown());
        assertFalse(stored(5));
        assertEquals(2, ShadowLog.getLogsForTag("FCMFlutterService").stream().filter(l -> l.type == Log.ERROR).count());
    }

    @Test
    public void secureParkingRule() throws Exception {
        KeyValueStore prefs = prefs();
        long now = System.currentTimeMillis();
        prefs.putString("GeoX", "-12.0");
        prefs.putString("GeoY", "-77.0");
        prefs.putString("stateDefaultAlert_9", "{\"state\": true,\"blockTime\": null}");
        prefs.putBoolean("ActParkSec_Cond_9", true);
        prefs.putLong("TimeWeb", now + 600000);
        // 600,000 ms is ten minutes. Alert 20 does not show while the server time is that far
        // ahead and the backend URL is unreachable; alert 21 differs only by a reachable backend
        // and a cleared TimeWeb, and it is shown.
        System.setProperty("hunter.server.url", "http://127.0.0.1:1/");
        deliver(parking(20, "IGNITIONOFF", -12.01, now));
        System.setProperty("hunter.server.url", backend.getUrl());
        prefs.putLong("TimeWeb", 0);
        deliver(parking(21, "IGNITIONOFF", -12.01, now));
        // With the driver activation off, IGNITIONOFF alert 22 is not shown.
        prefs.putBoolean("ActParkSec_Cond_9", false);
        deliver(parking(22, "IGNITIONOFF", -12.01, now));
        prefs.putInt("FrecUsoSP_9", 5);
        // IGNITIONON alert 23 at the device's own position (-12.0) is not shown, and neither is
        // 24, stamped ten minutes old. Alert 25 at -12.01 with a current time is shown, while the
        // identical 26 is not.
        deliver(parking(23, "IGNITIONON", -12.0, now));
        deliver(parking(24, "IGNITIONON", -12.01, now - 600000));
        deliver(parking(25, "IGNITIONON", -12.01, now));
        deliver(parking(26, "IGNITIONON", -12.01, now));
        // A disabled state whose blockTime is ten minutes ahead hides 27; once ParkSec_9 is true,
        // 28 at the device's position is shown.
        prefs.putString("stateDefaultAlert_9", "{\"state\": false,\"blockTime\": \"" + (now + 600000) + "\"}");
        deliver(parking(27, "IGNITIONON", -12.01, now));
        prefs.putBoolean("ParkSec_9", true);
        deliver(parking(28, "IGNITIONON", -12.0, now));

        assertEquals(List.of(21L, 25L, 28L), shown());
        // Across these deliveries the per-asset counter drops once, from 5 to 4, and exactly one
        // PS_RECEIVER broadcast names asset 9.
        assertEquals(4, prefs.getInt("FrecUsoSP_9"));
        assertEquals(List.of("9"), broadcasts.stream().filter(i -> i.getAction().equals("hunter.PS_RECEIVER"))
                .map(i -> i.getStringExtra("idActivo")).toList());
    }

    @Test
    public void newTokenIsStoredBroadcastAndSentWithCredentials() throws Exception {
        for (String token : new String[] {"t1", "t2"}) {
            // Credentials are written only after the first token, so both tokens are stored and
            // broadcast, but only t2 is sent to actualizarInfoUsuario.
            Robolectric.buildService(FCMFlutterService.class, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                    .putExtra("token", token)).create().startCommand(0, 1);
            idle();
            assertEquals(token, prefs().getString("FCMPushID"));
            prefs().putString("numeroCelular", "0991234567");
            prefs().putString("userHunter", "ana");
            prefs().putString("passHunter", "secret");
        }

        assertEquals(2, broadcasts.stream().filter(i -> i.getAction().equals("hunter.NATIVETOKEN")).count());
        HunterBackend.Request request = backend.takeRequest(10);
        assertEquals("/actualizarInfoUsuario", request.path);
        assertEquals("t2", request.parameters.get("pushID"));
        // No second request arrives, so the token handled without credentials was never sent.
        assertNull(backend.takeRequest(1));
    }
}
