/*
 * Drives the whole app from a script file and asserts nothing. It starts the local HunterBackend,
 * registers the raw sounds with Robolectric's MediaPlayer and starts MainActivity in the
 * foreground. It then reads the file named by the example.input property one line at a time. Each
 * line is a command (call, push, home or intent) that acts for the Dart UI, the FCM server or the
 * user. After each line the main looper is idled, and printWhatHappened prints only the channel
 * calls and notifications that appeared since the previous line. The fields inFront, callsShown
 * and notificationsShown carry that state from line to line, so lines take effect in file order.
 */
package com.brisarex.hunter;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import androidx.startup.InitializationProvider;

import backend.HunterBackend;

import com.jallaza.hunter.R;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start (not a test): Robolectric is Android, this class the Dart UI and the FCM server. It
 * starts the backend stand-in, the app and its launcher activity, then plays the session file
 * given by -Dexample.input, printing what the app answers, sends to Dart and posts.
 */
@RunWith(RobolectricTestRunner.class)
public class HunterExample {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    /**
     * Number of getCallsToDart entries already printed; printWhatHappened resumes from here so
     * each call is printed once.
     */
    private int callsShown;
    /**
     * Number of posted notifications already printed, kept like callsShown.
     */
    private int notificationsShown;
    /**
     * True while the activity is resumed. A home line clears it, and an intent line uses it to
     * choose between pause (still in front) and restart (stopped) before delivering the new
     * intent.
     */
    private boolean inFront = true;

    @Test
    public void run() throws Exception {
        HunterBackend backend = HunterTestSupport.startBackend();
        // The device's part: Robolectric's MediaPlayer has no decoder and plays only registered
        // sources, so each of the app's raw sounds is registered where Android finds it.
        for (Field sound : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                    + "://" + app.getPackageName() + "/" + sound.getInt(null))), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Runs the androidx startup initializers under this authority before any activity exists.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.sokaris.track.androidx-startup");
        // The process list is set before setup, so importance checks made while the activity
        // starts see the app in the foreground.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // setup drives create, start and resume; the idle that follows runs what those steps
        // posted to the main thread.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Backend stand-in at " + backend.getUrl() + "; app started");

        // Blank lines and lines starting with # are skipped. Every other line is split once at the
        // first whitespace: for "call getAllAlerts {\"a\":1}" the command is call and rest is
        // "getAllAlerts {\"a\":1}".
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.input")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] parts = line.trim().split("\\s+", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "call":
                    String[] call = rest.split("\\s+", 2);
                    // With no JSON after the method name the arguments are null, not an empty map.
                    Object arguments = call.length > 1 ? toMap(new JSONObject(call[1])) : null;
                    BinaryMessenger.Reply reply = messenger().callFromDart("MyNativeChannel", call[0], arguments);
                    System.out.println("  reply: " + reply);
                    break;
                case "push":
                    HunterTestSupport.deliver(rest);
                    break;
                case "home":
                    // Going home pauses and stops the activity and lowers the reported importance
                    // to foreground service.
                    controller.pause().stop();
                    inFront = false;
                    setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE);
                    break;
                case "intent":
                    Intent intent = new Intent(app, MainActivity.class);
                    // A JSON object becomes string extras through String.valueOf, so {"id":3}
                    // gives extra id = "3". Any other text is taken as the data URI of a VIEW
                    // intent.
                    if (rest.startsWith("{")) {
                        for (Map.Entry<String, Object> extra : toMap(new JSONObject(rest)).entrySet()) {
                            intent.putExtra(extra.getKey(), String.valueOf(extra.getValue()));
                        }
                    } else {
                        intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(rest));
                    }
                    // The activity must be brought back before newIntent: a resumed one is paused,
                    // and a stopped one is restarted.
                    if (inFront) controller.pause(); else controller.restart();
                    inFront = true;
                    setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                    controller.newIntent(intent).resume();
                    break;
                default:
                    System.out.println("  unknown line");
            }
            // Idled after every line so posted work has finished before the output is read.
            shadowOf(Looper.getMainLooper()).idle();
            printWhatHappened();
        }
        HunterTestSupport.stopBackend(backend);
    }

    private BinaryMessenger messenger() {
        return controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    private void printWhatHappened() {
        List<MethodCall> calls = messenger().getCallsToDart();
        for (; callsShown < calls.size(); callsShown++) {
            System.out.println("  to Dart: " + calls.get(callsShown).method + " " + calls.get(callsShown).arguments);
        }
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (; notificationsShown < posted.size(); notificationsShown++) {
            Bundle extras = posted.get(notificationsShown).extras;
            System.out.println("  notification: " + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        }
        // If notifications were removed and the list shrank, the loop leaves the counter past the
        // end; clamping it lets later notifications be printed.
        notificationsShown = Math.min(notificationsShown, posted.size());
    }

    /**
     * Replaces the whole process list with one entry for this package and pid at the given
     * importance.
     */
    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), new String[] {app.getPackageName()});
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /**
     * JSONObject.NULL values become Java null; all other values, including nested JSONObject or
     * JSONArray, are kept as opt returns them.
     */
    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.isNull(key) ? null : json.opt(key));
        }
        return map;
    }
}
