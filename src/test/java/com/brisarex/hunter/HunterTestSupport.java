/*
 * Static helpers shared by the Robolectric tests and the example driver. They start MainActivity
 * the way a fresh process would, idle the main looper, and call the MyNativeChannel method channel
 * as Dart would. They also read the message DAO, the key-value store and the WorkManagerMain
 * unique chain, and deliver FCM messages to FCMFlutterService. startBackend sets the
 * hunter.server.url property and stopBackend clears it, so the two must be paired around each use.
 * Most helpers end with idle, so callers can assert right after them.
 */
package com.brisarex.hunter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import backend.HunterBackend;

import com.brisarex.hunter.FCM.FCMFlutterService;
import com.brisarex.hunter.Utils.MensajeDao;
import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import storage.KeyValueStore;

/** Does the host's part for the tests: Android's start of the app, and Dart's side of the channel. */
public final class HunterTestSupport {
    /**
     * No instances; every member is static.
     */
    private HunterTestSupport() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A WorkManager that keeps work enqueued without running it (ProcessingWorker waits its hour). */
    public static void initWorkManager() {
        // The worker executor drops each task, so enqueued work stays ENQUEUED where tests can
        // inspect it. The task executor runs WorkManager's bookkeeping inline on the caller, and
        // PRESERVE_EXECUTORS keeps both executors as given.
        WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new Configuration.Builder().setExecutor(work -> { }).setTaskExecutor(Runnable::run).build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
    }

    /** Starts the app as in a new process: no receiver of an earlier test's activity is left. */
    public static ActivityController<MainActivity> start(Intent intent) {
        // LocalBroadcastManager keeps a static instance that holds its receivers; nulling that
        // field makes the next getInstance build an empty one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Reinitialised on every start so the WorkManagerMain chain begins empty.
        initWorkManager();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static BinaryMessenger dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Calls a channel method as the Dart UI would, with arguments given as name, value pairs. */
    public static BinaryMessenger.Reply call(MainActivity activity, String method, Object... nameValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come in pairs, so call(a, "m", "id", 3) sends {id=3}. An odd count throws
        // ArrayIndexOutOfBoundsException, and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < nameValues.length; i += 2) {
            arguments.put((String) nameValues[i], nameValues[i + 1]);
        }
        BinaryMessenger.Reply reply = dart(activity).callFromDart("MyNativeChannel", method, arguments);
        idle();
        return reply;
    }

    public static MensajeDao messages() {
        // The cast requires the running Application to be DaoMasterOrm.
        return ((DaoMasterOrm) app()).getDaoSession().getMensajeDao();
    }

    public static List<WorkInfo> work() {
        try {
            // Blocks on the future for the unique chain. Any failure is rethrown as an
            // AssertionError, so tests need not declare checked exceptions.
            return WorkManager.getInstance(app()).getWorkInfosForUniqueWork("WorkManagerMain").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A loopback server answering body under path (and 404 elsewhere); stop it after the test. */
    public static HttpServer serve(String path, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which callers read back from getAddress;
        // binding to loopback keeps the server local.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            // Every request under the path, whatever its method, gets status 200 and the same
            // body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static KeyValueStore prefs() {
        return new KeyValueStore(app());
    }

    /** Starts the backend stand-in and points the app at it; stop it after the test. */
    public static HunterBackend startBackend() throws IOException {
        HunterBackend backend = new HunterBackend();
        // The address is published through this property; stopBackend clears it so a later test
        // does not reach a stopped server.
        System.setProperty("hunter.server.url", backend.getUrl());
        return backend;
    }

    public static void stopBackend(HunterBackend backend) {
        System.clearProperty("hunter.server.url");
        backend.stop();
    }

    /** Waits up to 10 s, idling the main looper, for what a background thread (OkHttp) does. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s. The looper is idled each round so results that
        // background threads post to the main thread get run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Checked once more after the last sleep, so a condition met in the final round still
        // passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("Condition not met in 10 s");
        }
    }

    /** Delivers an FCM message, as the FCM server would, to the app's FCMFlutterService. */
    public static void deliver(String dataJson) {
        Bundle extras = new Bundle();
        extras.putString("from", "hunter-backend");
        // The whole payload travels as one string extra named data, with a fixed sender in from.
        extras.putString("data", dataJson);
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(extras);
        // Creates the service and hands it the intent with start id 1; idle then runs whatever it
        // posted.
        Robolectric.buildService(FCMFlutterService.class, intent).create().startCommand(0, 1);
        idle();
    }
}
