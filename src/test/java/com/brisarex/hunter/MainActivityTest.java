/*
 * Checks MainActivity as Android and the Dart side see it. It covers what a first start stores and
 * enqueues, and what a second start does when BackgroundService is reported running. It also
 * covers how getAllAlerts reports stored messages, and which local broadcasts reach Dart or open a
 * dialog while the activity is started. Each test starts through HunterTestSupport.start, which
 * resets the broadcast manager and WorkManager, so receivers and work from one test do not reach
 * the next.
 */
package com.brisarex.hunter;

import static com.brisarex.hunter.HunterTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkInfo;

import com.brisarex.hunter.Utils.ProcessingWorker;
import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.plugin.common.MethodCall;

import java.util.Collections;
import java.util.List;

import model.PushMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import service.BackgroundService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsUp() throws Exception {
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Posted before start so the size check below shows that starting clears existing
        // notifications.
        notifications.notify(1, new Notification());
        start(null);

        assertEquals("false", prefs().getString("DeleteFCMPushID"));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), prefs().getString("FCMPushID"));
        assertEquals(0, shadowOf(notifications).size());
        // The test WorkManager never runs work, so the first entry of the chain must still be
        // pending and tagged with the ProcessingWorker class name.
        WorkInfo enqueued = work().get(0);
        assertFalse(enqueued.getState().isFinished());
        assertTrue(enqueued.getTags().contains(ProcessingWorker.class.getName()));
        List<Intent> started = shadowOf((Application) app()).getAllStartedServices();
        // Exactly two service starts on first launch, the second being BackgroundService; the
        // first is not checked.
        assertEquals(2, started.size());
        assertEquals(BackgroundService.class.getName(), started.get(1).getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), BackgroundService.class);
        // With BackgroundService reported running, another launch adds only one service start (2
        // to 3) and keeps the same work id, so the chain is not replaced.
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(3, shadowOf((Application) app()).getAllStartedServices().size());
        assertEquals(enqueued.getId(), work().get(0).getId());
    }

    @Test
    public void answersGetAllAlerts() throws Exception {
        MainActivity activity = start(null).get();
        // A message whose first constructor argument is 3 is stored, so the report's first alert
        // has id 3.
        messages()
                .insert(new PushMessage(3L, "", false, "", "t", "m", "ALERTA", "X", "", false));

        // The channel answers with a JSON string that carries the stored FCM token and the alerts;
        // the call also leaves bugAlert set to true.
        JSONObject report = new JSONObject((String) call(activity, "getAllAlerts").value);
        assertEquals(prefs().getString("FCMPushID"), report.getString("token"));
        assertEquals(3, report.getJSONArray("alerts").getJSONObject(0).getInt("id"));
        assertTrue(prefs().getBoolean("bugAlert"));
    }

    @Test
    public void forwardsBroadcastsAndShowsAlertsWhileStarted() {
        ActivityController<MainActivity> controller = start(null);
        // The same list is read again after the broadcasts, so the test relies on it growing as
        // calls are made.
        List<MethodCall> calls = dart(controller.get()).getCallsToDart();
        prefs().putString("FCMPushID", "tok");
        // The expected list holds exactly one call per broadcast, so this pause and resume sends
        // nothing to Dart.
        controller.pause().resume();
        broadcast(new Intent("pushNotification").putExtra("messageJson", "{}"));
        broadcast(new Intent("hunter.NATIVETOKEN"));
        broadcast(new Intent("hunter.PS_RECEIVER").putExtra("idActivo", "7"));
        broadcast(new Intent("MyData").putExtra("titulo", "T").putExtra("alerta", "A"));

        StringBuilder sent = new StringBuilder();
        calls.forEach(c -> sent.append(c.method).append(' ').append(c.arguments).append(';'));
        // Broadcasts map to Dart methods in send order. pushNotification goes to NewAlert with its
        // messageJson, NATIVETOKEN to setTokenNative with the stored token, and PS_RECEIVER to
        // activatePSById with idActivo. MyData sends nothing and opens a dialog instead.
        assertEquals("NewAlert {};setTokenNative tok;activatePSById 7;", sent.toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("T", shadowOf(dialog).getTitle());
        assertEquals("A", shadowOf(dialog).getMessage());
        assertEquals("Aceptar", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());

        // After stop the same broadcasts add no Dart call (the count stays 3) and no new dialog,
        // so these receivers act only while the activity is started.
        controller.pause().stop();
        broadcast(new Intent("pushNotification").putExtra("messageJson", "{}"));
        broadcast(new Intent("MyData").putExtra("titulo", "T").putExtra("alerta", "A"));
        assertEquals(3, calls.size());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void broadcast(Intent intent) {
        // The local broadcast is delivered on the main looper, so idle lets the receivers run
        // before the caller asserts.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(intent);
        idle();
    }
}
