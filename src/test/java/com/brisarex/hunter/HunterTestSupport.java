package com.brisarex.hunter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Does the host's part for the tests: Android's start of the app, and Dart's side of the channel. */
public final class HunterTestSupport {
    private HunterTestSupport() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A WorkManager that keeps work enqueued without running it (ProcessingWorker sleeps an hour). */
    public static void initWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new Configuration.Builder().setExecutor(work -> { }).setTaskExecutor(Runnable::run).build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
    }

    public static ActivityController<MainActivity> start(Intent intent) {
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
        for (int i = 0; i < nameValues.length; i += 2) {
            arguments.put((String) nameValues[i], nameValues[i + 1]);
        }
        BinaryMessenger.Reply reply = dart(activity).callFromDart("MyNativeChannel", method, arguments);
        idle();
        return reply;
    }
}
