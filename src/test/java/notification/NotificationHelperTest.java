/*
 * Checks the notifications posted when FCM messages arrive while the app is in the background. It
 * covers the big-text layout, tap intent and channel sound, and the large icon chosen from type
 * and code. It also covers big pictures fetched from an image URL, the urgent secure-parking case
 * that raises music volume for a while, and one action button per option. setUp starts the backend
 * and calls background before each test. Messages come from FCMFlutterServiceTest.message through
 * deliver, and each is looked up by its message id, which is also its notification id.
 */
package notification;

import static com.brisarex.hunter.FCM.FCMFlutterServiceTest.background;
import static com.brisarex.hunter.FCM.FCMFlutterServiceTest.message;
import static com.brisarex.hunter.HunterTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;

import backend.HunterBackend;

import com.brisarex.hunter.MainActivity;
import com.jallaza.hunter.R;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.*;
import java.time.Duration;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import service.BackgroundService;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private HunterBackend backend;
    private final NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        backend = startBackend();
        background();
    }

    @After
    public void tearDown() {
        stopBackend(backend);
    }

    private Notification posted(int id) {
        return shadowOf(manager).getNotification(id);
    }

    /**
     * Compares pixels of the posted large icon with the decoded mipmap; sameAs is false if size or
     * config differ.
     */
    private boolean largeIcon(int id, int resource) {
        return posted(id).getLargeIcon().getBitmap().sameAs(BitmapFactory.decodeResource(app().getResources(), resource));
    }

    @Test
    public void postsBigTextUnderIdThatOpensMainActivity() throws Exception {
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        // An alert, an informative message with text, and an informative message with empty text;
        // the last posts nothing, so id 31 is absent.
        deliver(message(29, "ALERTA", "BATTERYINLOW", "Antes"));
        deliver(message(30, "INFORMATIVA", "PICOPLACA", "Hoy no circula"));
        deliver(message(31, "INFORMATIVA", "PICOPLACA", ""));

        Notification posted = posted(30);
        Bundle extras = posted.extras;
        assertEquals("Hoy no circula", extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Spanned title = (Spanned) extras.getCharSequence(Notification.EXTRA_TITLE_BIG);
        // The expanded title is styled text whose first character carries a bold StyleSpan.
        assertEquals(Typeface.BOLD, title.getSpans(0, 1, StyleSpan.class)[0].getStyle());
        assertEquals(0, posted.priority);
        // The tap PendingIntent may hold a stack of intents; the last one opens MainActivity with
        // a clickNotification extra holding JSON with the message id.
        Intent[] tap = shadowOf(posted.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), tap[tap.length - 1].getComponent().getClassName());
        assertEquals(30, new JSONObject(tap[tap.length - 1].getStringExtra("clickNotification")).getInt("id"));
        assertNull(posted(31));
        assertEquals(Uri.parse("android.resource://com.sokaris.track/2131623937"), manager.getNotificationChannel(posted.getChannelId()).getSound());
    }

    @Test
    public void largeIconByRuleAndCode() {
        deliver(message(32, "INFORMATIVA", "PICOPLACA", "a"));
        deliver(message(33, "INFORMATIVA", "PANIC", "b"));
        deliver(message(34, "ALERTA", "PANIC", "c"));
        deliver(message(35, "ALERTA", "OTHER", "d"));

        // Both type and code decide the icon: INFORMATIVA PICOPLACA gives picoplaca and ALERTA
        // PANIC gives panic. INFORMATIVA PANIC and ALERTA with another code fall back to logoicon.
        assertTrue(largeIcon(32, R.mipmap.picoplaca));
        assertTrue(largeIcon(33, R.mipmap.logoicon));
        assertTrue(largeIcon(34, R.mipmap.panic));
        assertTrue(largeIcon(35, R.mipmap.logoicon));
    }

    @Test
    public void bigPictureWhenTheImageUrlGivesOne() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x2 PNG is served so the posted picture can be recognised by its width.
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = serve("/p.png", png.toByteArray());
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // message() leaves image empty; the replace puts a URL there, and the second URL names a
        // path the server answers with 404.
        deliver(message(36, "MULTIMEDIA", "X", "Foto").replace("\"image\":\"\"", "\"image\":\"" + url + "/p.png\""));
        deliver(message(37, "MULTIMEDIA", "X", "Nada").replace("\"image\":\"\"", "\"image\":\"" + url + "/none.png\""));
        server.stop(0);

        // With a downloaded picture the text becomes the summary; when the download fails the
        // notification falls back to big text.
        assertEquals(4, ((Bitmap) posted(36).extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        assertEquals("Foto", posted(36).extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals("Nada", posted(37).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void secureParkingIsUrgentAndPlaysLoud() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse("android.resource://com.sokaris.track/2131623938")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Secure parking is switched on for asset 9, matching the IdActivo 9 in the payload below,
        // and music volume starts at 3.
        prefs().putBoolean("ParkSec_9", true);
        deliver(message(38, "ALERTA", "PANIC", "a"));
        deliver(message(39, "SECUREPARKING", "IGNITIONON", "{\"Alerta\":{\"IdActivo\":9}}"));

        // The secure-parking notification uses a max-importance channel and priority 2
        // (PRIORITY_MAX) and sets music volume to its maximum; after 2 s of looper time the volume
        // is back at 3.
        assertEquals(NotificationManager.IMPORTANCE_MAX, manager.getNotificationChannel(posted(39).getChannelId()).getImportance());
        assertEquals(2, posted(39).priority);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void accionAddsOneButtonPerOption() {
        // The quoted "S" value in message() is replaced with a JSON string holding two options.
        deliver(message(40, "INFORMATIVA", "ACCION", "Elija").replace("\"S\"",
                JSONObject.quote("{\"Multimedia\":{\"Opciones\":[{\"opcion\":\"Si\"},{\"opcion\":\"No\"}]}}")));

        Notification.Action[] actions = posted(40).actions;
        assertEquals(2, actions.length);
        assertEquals("Si", actions[0].title);
        assertEquals("No", actions[1].title);
        // The second button targets ConfigurationReceiver with OPCION1_ACTION, so option buttons
        // are numbered from 0 in order.
        Intent button = shadowOf(actions[1].actionIntent).getSavedIntent();
        assertEquals(ConfigurationReceiver.class.getName(), button.getComponent().getClassName());
        assertEquals("OPCION1_ACTION", button.getAction());
    }
}
