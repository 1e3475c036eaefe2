/*
 * Drives MainActivity's channel methods as Dart would and checks what they leave in the
 * preferences, the message table and the Firebase token. call passes arguments as name/value pairs
 * and returns a result whose value, answered and notImplemented fields the tests read. messages
 * and prefs give direct access to the stores the activity uses. Each test starts a new activity
 * without an intent.
 */
package com.brisarex.hunter;

import static com.brisarex.hunter.HunterTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brisarex.hunter.Utils.ServerClient;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

import model.PushMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storage.AesCipher;

@RunWith(RobolectricTestRunner.class)
public class ChannelMethodsTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = start(null).get();
    }

    /**
     * Writes straight through the DAO and bypasses push delivery, so no blocking rule applies.
     */
    private static void store(long id, boolean clicked) {
        messages().insert(new PushMessage(id, "", false, "", "t", "m", "ALERTA", "DEFAULT", "", clicked));
    }

    /**
     * getPreferencesJson answers with the whole preference file as one JSON string.
     */
    private JSONObject preferences() throws Exception {
        return new JSONObject((String) call(activity, "getPreferencesJson").value);
    }

    @Test
    public void saveDataUserIsInPreferencesJson() throws Exception {
        String[] names = {"usuario", "clave", "numeroCelular", "idDispositivo", "mac", "imei", "versionOs",
                "modeloDispositivo", "ip"};
        String[] keys = {"userHunter", "passHunter", "numeroCelular", "idDispositivo", "mac", "imei", "versionOs",
                "modeloDispositivo", "ip"};
        // Nine name/value pairs: arguments[0] is "usuario" and arguments[1] is "v0", which must
        // land under userHunter. Only usuario and clave are stored under different key names.
        Object[] arguments = new Object[18];
        for (int i = 0; i < 9; i++) {
            arguments[2 * i] = names[i];
            arguments[2 * i + 1] = "v" + i;
        }
        assertTrue(call(activity, "saveDataUser", arguments).answered);
        JSONObject preferences = preferences();
        for (int i = 0; i < 9; i++) {
            assertEquals("v" + i, preferences.getString(keys[i]));
        }
    }

    @Test
    public void countryPicksBackend() {
        assertTrue(call(activity, "updateCountryActive", "country", "pe").answered);
        assertEquals("https://srv-pe.service.example/", new ServerClient(app()).getServerUrl(app()));
    }

    @Test
    public void blockDefaultAlertDropsPushedDefaultAlerts() {
        // The flag is read on each delivery: push 1 arrives while DEFAULT is blocked and is not
        // stored, push 2 with another subtype is stored anyway, and push 3 after unblocking is
        // stored.
        assertTrue(call(activity, "blockDefaultAlert", "block", true).answered);
        deliver(push(1, "DEFAULT"));
        deliver(push(2, "IGNITIONON"));
        call(activity, "blockDefaultAlert", "block", false);
        deliver(push(3, "DEFAULT"));
        assertNull(messages().load(1L));
        assertNotNull(messages().load(2L));
        assertNotNull(messages().load(3L));
    }

    private static String push(int id, String subtype) {
        // The id travels as a JSON string, and the background flag travels under is_background.
        return "{\"id\":\"" + id + "\",\"image\":\"\",\"is_background\":false,\"subtitle\":\"\",\"title\":\"t\","
                + "\"message\":\"m\",\"type\":\"ALERTA\",\"subtype\":\"" + subtype + "\",\"timestamp\":\"\"}";
    }

    @Test
    public void updateAllAlertsUnclicksMessages() {
        store(1, true);
        store(2, true);
        store(3, false);
        assertTrue(call(activity, "updateAllAlerts").answered);
        // Clears the DAO's cached entities so that loadAll reads the rows from the database rather
        // than the objects cached before the update.
        messages().detachAll();
        assertEquals(3, messages().count());
        for (PushMessage message : messages().loadAll()) {
            assertFalse(message.isClicked());
        }
    }

    @Test
    public void frecuenciaUsoPerAsset() {
        // An unset counter reads 0; the setter answers with the value it stored, kept as an int
        // under FrecUsoSP_ plus the asset id.
        assertEquals(0, call(activity, "getCountFrecuenciaUso", "IdActivo", "7").value);
        assertEquals(4, call(activity, "setCountFrecuenciaUso", "IdActivo", "7", "value", 4).value);
        assertEquals(4, call(activity, "getCountFrecuenciaUso", "IdActivo", "7").value);
        assertEquals(4, prefs().getInt("FrecUsoSP_7"));
    }

    @Test
    public void parkSecAndDriverActivation() {
        assertTrue(call(activity, "setParkSec", "IdActivo", "7", "value", true).answered);
        // A read with setValue false before any write answers true. The write with setValue true
        // then answers the new value, false, and leaves the earlier ParkSec_7 true.
        assertEquals(true, call(activity, "ActivadorParkSec_Conductor", "IdActivo", "7", "setValue", false,
                "value", false).value);
        assertEquals(false, call(activity, "ActivadorParkSec_Conductor", "IdActivo", "7", "setValue", true,
                "value", false).value);
        assertTrue(prefs().getBoolean("ParkSec_7"));
        assertFalse(prefs().getBoolean("ActParkSec_Cond_7"));
    }

    private JSONObject state(boolean state, Integer time) throws Exception {
        // Writes with setState true, then reads with setState false and parses the answer.
        call(activity, "StateBlockSecureParking", "IdActivo", "7", "setState", true, "state", state, "time", time);
        return new JSONObject((String) call(activity, "StateBlockSecureParking", "IdActivo", "7", "setState",
                false).value);
    }

    @Test
    public void stateBlockSecureParking() throws Exception {
        assertEquals("{\"state\": false,\"blockTime\": null}",
                call(activity, "StateBlockSecureParking", "IdActivo", "7", "setState", false).value);
        assertTrue(state(true, null).getBoolean("state"));
        JSONObject blocked = state(false, 60);
        assertFalse(blocked.getBoolean("state"));
        // A time of 60 blocks until 60 × 60,000 = 3,600,000 ms from now, checked within 5,000 ms.
        // A time of -1 leaves the alert enabled despite state false, and a null time just disables
        // it.
        assertEquals(System.currentTimeMillis() + 3600000, blocked.getLong("blockTime"), 5000);
        assertTrue(state(false, -1).getBoolean("state"));
        assertFalse(state(false, null).getBoolean("state"));
    }

    @Test
    public void encryptAesGivesTheDeepLinkCiphertext() {
        String value = "{\"app\":\"29\"}";
        // The IV is random, so the answer is checked by decrypting it rather than by comparing
        // texts.
        assertEquals(value, AesCipher.decrypt((String) call(activity, "encryptAES", "value", value).value,
                "AES_KEY_16_CHARS"));
    }

    @Test
    public void signOutClearsEverythingAndRenewsToken() throws Exception {
        String token = prefs().getString("FCMPushID");
        store(1, false);
        call(activity, "saveDataUser", "usuario", "u", "clave", "c");
        assertTrue(dart(activity).callFromDart("MyNativeChannel", "signOut", new HashMap<>()).answered);
        // Runs only the first task that sign-out posts, after which DeleteFCMPushID is already
        // true; idle then completes the rest.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(prefs().getBoolean("DeleteFCMPushID"));
        idle();

        assertEquals(0, messages().count());
        JSONObject preferences = preferences();
        // Afterwards only two keys remain: FCMPushID holds "SignOut" and DeleteFCMPushID is back
        // to false, while the Firebase token itself has changed.
        assertEquals(2, preferences.length());
        assertEquals("SignOut", preferences.getString("FCMPushID"));
        assertFalse(preferences.getBoolean("DeleteFCMPushID"));
        assertNotEquals(token, FirebaseMessaging.getInstance().getToken().getResult());
    }

    @Test
    public void deleteAllDataDeletesMessages() {
        store(1, false);
        assertTrue(call(activity, "deleteAllData").answered);
        assertEquals(0, messages().count());
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // Any method name the channel does not know is answered as not implemented.
        assertTrue(call(activity, "noSuchMethod").notImplemented);
    }
}
