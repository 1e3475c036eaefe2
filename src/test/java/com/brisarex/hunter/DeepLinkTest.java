/*
 * Opens MainActivity with deep links whose data is an AES ciphertext of a user JSON, then checks
 * the calls the activity makes to Dart. The link form (query or path), the action and the app
 * value decide which call is made. The expected country follows the country code in the host, and
 * is EC when the host has none.
 */
package com.brisarex.hunter;

import static com.brisarex.hunter.HunterTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.brisarex.hunter.Utils.MensajeDao;
import com.google.gson.Gson;

import io.flutter.plugin.common.MethodCall;

import model.PushMessage;

import notification.ConfigurationReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import storage.AesCipher;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /**
     * The quote in usuario and the backslash in clave check that both come out escaped in the JSON
     * sent to Dart.
     */
    private static final String USER = "{\"app\":\"29\",\"usuario\":\"a\\\"b\",\"clave\":\"c\\\\d\",\"key\":\"k\","
            + "\"idUsuario\":\"5\"}";

    private static Intent link(String url, String json) {
        // The URL-safe Base64 contains no characters that need escaping, so it is appended to the
        // URL as it is.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url + AesCipher.encrypt(json, "AES_KEY_16_CHARS")));
    }

    private static String sent(ActivityController<MainActivity> controller) {
        StringBuilder sent = new StringBuilder();
        for (MethodCall call : dart(controller.get()).getCallsToDart()) {
            // Each call becomes "method arguments;", so the whole sequence is compared as one
            // string.
            sent.append(call.method).append(' ').append(call.arguments).append(';');
        }
        return sent.toString();
    }

    @Test
    public void validateLinkInQuerySendsValidateAccount() {
        ActivityController<MainActivity> controller =
                start(link("https://am-pe.example.com/deeplink?action=validate&data=", USER));
        // app 29 in the link becomes app 6, usuario becomes user and clave becomes pass; the
        // validate action also passes key.
        assertEquals("ValidateAccount {\"app\":\"6\",\"user\":\"a\\\"b\",\"key\":\"k\",\"pass\":\"c\\\\d\","
                + "\"country\":\"PE\"};", sent(controller));
    }

    @Test
    public void loginLinkInPathSendsValidateAccount() {
        ActivityController<MainActivity> controller = start(null);
        // Delivered to the running activity through newIntent. app 32 is accepted too, and this
        // form sends no key.
        controller.newIntent(link("https://am-co.example.com/deeplink/login/", USER.replace("29", "32")));
        assertEquals("ValidateAccount {\"app\":\"6\",\"user\":\"a\\\"b\",\"pass\":\"c\\\\d\",\"country\":\"CO\"};",
                sent(controller));
    }

    @Test
    public void resetpassLinkSendsResetPassword() {
        ActivityController<MainActivity> controller =
                start(link("https://am-cl.example.com/app/deeplink?action=resetpass&data=", USER));
        assertEquals("ResetPassword {\"app\":\"6\",\"idUsuario\":\"5\",\"country\":\"CL\",\"key\":\"k\"};",
                sent(controller));
    }

    @Test
    public void linksOfOtherAppsOrUnreadableAreRefused() {
        ActivityController<MainActivity> controller = start(null);
        // App 30, an undecodable path segment, a non-https scheme and a valid link: of these, only
        // one MessageError and the last link's ValidateAccount reach Dart.
        controller.newIntent(link("https://example.com/deeplink/login/", USER.replace("29", "30")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/deeplink/login/bad")));
        controller.newIntent(link("hunter://example.com/deeplink/login/", USER));
        controller.newIntent(link("https://example.com/deeplink/login/", USER));
        assertEquals("MessageError Este enlace no pertenece a la aplicación TRACKNOVA;ValidateAccount {\"app\":\"6\","
                + "\"user\":\"a\\\"b\",\"pass\":\"c\\\\d\",\"country\":\"EC\"};", sent(controller));
    }

    @Test
    public void notificationTapMarksMessageClickedAndSendsIt() {
        MensajeDao dao = messages();
        PushMessage message = new PushMessage(5L, "", false, "", "t", "m", "ALERTA", "DEFAULT", "", false);
        dao.insert(message);
        String json = new Gson().toJson(message);
        ActivityController<MainActivity> controller = start(new Intent().putExtra("clickNotification", json));
        // Replacing 5 with 6 changes only the id, so it names a message that is not stored; only
        // message 5 comes back marked clicked, and it is sent once as NewAlert.
        controller.newIntent(new Intent().putExtra("clickNotification", json.replace("5", "6")));
        controller.pause().resume();

        // Drops the cached entities so that load reads the clicked flag from the database.
        dao.detachAll();
        assertTrue(dao.load(5L).isClicked());
        message.setClicked(true);
        assertEquals("NewAlert " + new Gson().toJson(message) + ";", sent(controller));
    }

    @Test
    public void configurationButtonStartsConfig() {
        new ConfigurationReceiver().onReceive(app(), new Intent("CONFIGURATION"));
        // The receiver starts an activity; launching MainActivity with that intent sends
        // StartConfig with "start".
        assertEquals("StartConfig start;", sent(start(shadowOf((Application) app()).getNextStartedActivity())));
    }
}
