/*
 * Checks ServerClient against a local HunterBackend whose address comes from the hunter.server.url
 * property. It covers the parameters each backend call sends, and shows that error answers and an
 * unreachable backend end only in log lines. It also covers how server time is stored, how the
 * base URL follows the country, the FCM token refresh rules, and small helpers for device model,
 * prefs, app state, alert blocking and URL parsing. setUp starts a fresh backend and tearDown
 * clears the property, so a test that points it elsewhere does not affect the next one.
 */
package com.brisarex.hunter.Utils;

import static com.brisarex.hunter.HunterTestSupport.app;
import static com.brisarex.hunter.HunterTestSupport.await;
import static com.brisarex.hunter.HunterTestSupport.idle;
import static com.brisarex.hunter.HunterTestSupport.prefs;
import static com.brisarex.hunter.HunterTestSupport.serve;
import static com.brisarex.hunter.HunterTestSupport.startBackend;
import static com.brisarex.hunter.HunterTestSupport.stopBackend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.os.Build;

import backend.HunterBackend;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.ServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {
    private HunterBackend backend;
    private ServerClient client;

    @Before
    public void setUp() throws Exception {
        backend = startBackend();
        client = new ServerClient(app());
    }

    @After
    public void tearDown() {
        stopBackend(backend);
    }

    /**
     * LinkedHashMap keeps pairs in the given order for readable failures; map equality ignores
     * order. An odd argument count throws.
     */
    private static Map<String, String> map(String... kv) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * True when any line logged under the tag during the test contains the text.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    private void point(String url) {
        System.setProperty("hunter.server.url", url);
    }

    @Test
    public void sendsEachCallWithItsParameters() throws Exception {
        // Writes each pair into prefs with putString; these are the values the request is built
        // from.
        map("userHunter", "ana", "passHunter", "pw", "numeroCelular", "999", "idDispositivo", "d1", "versionOs", "14",
                "modeloDispositivo", "Pixel", "mac", "m1", "imei", "i1", "ip", "10.0.0.2", "FCMPushID", "tok",
                "GeoX", "-33.5", "GeoY", "-70.25").forEach(prefs()::putString);
        Map<String, String> sent = map("usuario", "ana", "clave", "pw", "app", "6", "idDispositivo", "d1",
                "version", "2.0.0.5", "plataforma", "ANDROID", "pushID", "tok", "versionOs", "14",
                "modeloDispositivo", "Pixel(N)", "numeroCelular", "999", "mac", "m1", "imei", "i1",
                "geoX", "-33.5", "geoY", "-70.25", "ip", "10.0.0.2");
        client.updateUserInfo(app());
        HunterBackend.Request request = backend.takeRequest(10);
        assertEquals("/actualizarInfoUsuario", request.path);
        assertEquals(sent, request.parameters);

        // The ping confirmation takes versionOs from Build.VERSION.RELEASE and the model from
        // getDeviceModel instead of prefs; every other parameter is the same.
        sent.put("versionOs", Build.VERSION.RELEASE);
        sent.put("modeloDispositivo", client.getDeviceModel());
        client.confirmPingReception();
        request = backend.takeRequest(10);
        assertEquals("/confirmarRecepcionPING", request.path);
        assertEquals(sent, request.parameters);

        client.updateAlertState("42");
        request = backend.takeRequest(10);
        assertEquals("/requestUpdateStateAlert", request.path);
        // The alert-state call sends the alert id as idAlert and the stored phone as min, with no
        // password, version or push id.
        assertEquals(map("idAlert", "42", "min", "999", "app", "6", "usuario", "ana", "idDispositivo", "d1",
                "mac", "m1", "imei", "i1", "geoX", "-33.5", "geoY", "-70.25", "ip", "10.0.0.2"), request.parameters);
    }

    @Test
    public void errorAnswersAndSilentBackendAreOnlyLogged() throws Exception {
        // Both calls run with nothing stored and return at once; the test then waits for the log
        // lines each writes on a failed answer.
        client.updateUserInfo(app());
        client.confirmPingReception();
        await(() -> logged("actualizarInfoUsuario", "No se ha podido")
                && logged("confirmarRecepcionPING", "no validada"));
        // A socket bound to port 0 and closed at once leaves a local port with nothing listening,
        // so the next request fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            point("http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        client.updateAlertState("7");
        await(() -> logged("requestUpdateStateAlert", "ERROR"));
    }

    @Test
    public void syncServerTimeStoresOnlyParsableTime() throws Exception {
        client.syncServerTime(app());
        // TimeWeb reads 0 until a time is stored; the stored time must be within 5 s of the local
        // clock.
        await(() -> prefs().getLong("TimeWeb") != 0);
        long time = prefs().getLong("TimeWeb");
        assertTrue(Math.abs(System.currentTimeMillis() - time) < 5000);

        // A server answering with an unparsable time makes the client log a ParseException under
        // getTime and leave the earlier TimeWeb value untouched.
        HttpServer server = serve("/", "{\"time\": \"ayer\"}".getBytes());
        point("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        client.syncServerTime(app());
        await(() -> logged("getTime", "ParseException"));
        server.stop(0);
        assertEquals(time, prefs().getLong("TimeWeb"));
    }

    @Test
    public void serverUrlFollowsCountry() {
        // With the property cleared, the base URL comes from the stored pais value: cl, co and pe
        // each get their own host, while ec and ar share one.
        System.clearProperty("hunter.server.url");
        map("cl", "https://srv-cl.service.example/", "co", "https://srv-co.service.example/",
                "pe", "https://srv-pe.service.example/", "ec", "https://srv.service.example/",
                "ar", "https://srv.service.example/").forEach((pais, url) -> {
                    prefs().putString("pais", pais);
                    assertEquals(url, ServiceFactory.getClient(app()).baseUrl().toString());
                });
    }

    @Test
    public void refreshFcmTokenFillsEmptyAndSignedOutToken() {
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // With FCMPushID empty, a refresh stores the current token.
        client.refreshFcmToken();
        idle();
        assertEquals(token, prefs().getString("FCMPushID"));

        prefs().putString("FCMPushID", "SignOut");
        // A stored SignOut value is left as it is.
        client.refreshFcmToken();
        idle();
        assertEquals("SignOut", prefs().getString("FCMPushID"));

        // Once DeleteFCMPushID is set, a later refresh returns the current token and the flag ends
        // false.
        prefs().putBoolean("DeleteFCMPushID", true);
        client.refreshFcmToken();
        idle();
        assertEquals(token, client.refreshFcmToken());
        assertFalse(prefs().getBoolean("DeleteFCMPushID"));
    }

    @Test
    public void helpersFollowTheirComments() {
        // When the model does not start with the manufacturer, the result is the manufacturer with
        // a capital first letter, a space and the model as stored. When it does, only the model is
        // used, with every word capitalised.
        ShadowBuild.setManufacturer("google");
        ShadowBuild.setModel("pixel 7");
        assertEquals("Google pixel 7", client.getDeviceModel());
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("samsung galaxy s9");
        assertEquals("Samsung Galaxy S9", client.getDeviceModel());

        // hasPref is false for a missing key and for an empty string; only a non-empty value
        // counts.
        assertFalse(client.hasPref("ip"));
        prefs().putString("ip", "");
        assertFalse(client.hasPref("ip"));
        prefs().putString("ip", "1");
        assertTrue(client.hasPref("ip"));

        String pkg = app().getPackageName();
        RunningAppProcessInfo process = new RunningAppProcessInfo(pkg, 1, new String[] {pkg});
        // Only IMPORTANCE_FOREGROUND counts as in front; IMPORTANCE_VISIBLE is reported as
        // background.
        process.importance = RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        assertTrue(client.isAppInBackground());
        process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        assertFalse(client.isAppInBackground());
    }

    @Test
    public void alertStateUnblocksAfterItsBlockTime() {
        // The value under stateDefaultAlert_<id> is returned as stored while its blockTime lies in
        // the future. Once blockTime has passed, the state reads true with a null blockTime; with
        // nothing stored it reads false with a null blockTime.
        String blocked = "{\"state\": false,\"blockTime\": ";
        assertEquals(blocked + "null}", client.getAlertState("5"));
        long now = System.currentTimeMillis();
        prefs().putString("stateDefaultAlert_5", blocked + "\"" + (now + 60000) + "\"}");
        assertEquals(blocked + "\"" + (now + 60000) + "\"}", client.getAlertState("5"));
        prefs().putString("stateDefaultAlert_5", blocked + "\"" + (now - 1) + "\"}");
        assertEquals("{\"state\": true,\"blockTime\": null}", client.getAlertState("5"));
    }

    @Test
    public void parsesQueriesAndDeepLinkPaths() throws Exception {
        // Values are URL-decoded and a repeated key keeps its last value: k=1 then k=3 leaves k=3,
        // and x%20y becomes "x y".
        assertEquals("{k=3, b=x y}", ServerClient.parseQuery("k=1&b=x%20y&k=3").toString());
        // %2B decodes to a literal plus sign, not a space.
        assertEquals("{action=login, data=a+b}",
                ServerClient.parseUrl(new URL("https://h/deeplink?action=login&data=a%2Bb")).toString());
        // Without a query, the first two path segments after deeplink give action then data, and
        // later segments are ignored; with only one segment after deeplink the map is empty.
        assertEquals("{data=42, action=open}",
                ServerClient.parseUrl(new URL("https://h/x/deeplink/open/42/more")).toString());
        assertEquals("{}", ServerClient.parseUrl(new URL("https://h/deeplink/open")).toString());
    }
}
