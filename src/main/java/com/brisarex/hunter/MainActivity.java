/*
 * Bridges native Android events and the Flutter UI over one method channel, "MyNativeChannel".
 * configureFlutterEngine wires everything once. It obtains ServerClient, its key-value store and
 * the message DAO, builds a local-broadcast receiver, installs the handler for calls from Dart,
 * schedules a delayed worker and starts BackgroundService. Local broadcasts, notification-click
 * extras and deep links become channel invocations toward Dart. Calls from Dart read or write the
 * key-value store and the PushMessage table. The push receiver is registered in onResume and
 * dropped in onStop and onDestroy; the dialog receiver lives from onStart to onStop.
 */
package com.brisarex.hunter;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingWorkPolicy;

import com.brisarex.hunter.Utils.MensajeDao;
import com.brisarex.hunter.Utils.ProcessingWorker;
import com.brisarex.hunter.Utils.ServerClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import model.BugReport;
import service.BackgroundService;
import storage.AesCipher;
import storage.KeyValueStore;
import model.PushMessage;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class MainActivity extends FlutterActivity {
    private BroadcastReceiver pushReceiver;
    private IntentFilter pushFilter;
    /**
     * Shared Gson that parses click payloads and serializes messages and reports sent to Dart.
     */
    private Gson jsonMapper = new Gson();
    private KeyValueStore keyValueStore;
    private ServerClient appUtils;
    private FlutterEngine flutterEngine;
    private MensajeDao mensajeDao;
    /**
     * Starts empty and is overwritten with refreshFcmToken's result in initFlutterEngine and again
     * in buildBugReport.
     */
    private String fcmToken = "";
    private SharedPreferences prefs;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Must run first, because it sets flutterEngine, appUtils, keyValueStore and mensajeDao.
        // Every later step and both receivers dereference these fields.
        initFlutterEngine(flutterEngine);
        // Creates the receiver and filter that onResume registers, so they must exist before the
        // first resume.
        registerPushReceiver();
        // Reset on every engine setup; only signOut's token callbacks set it again.
        keyValueStore.putBoolean("DeleteFCMPushID", false);

        registerMethodChannel(flutterEngine);

        scheduleMessageWorker();

        startBackgroundService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterPushReceiver();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent is handled here and not stored with setIntent, so onResume, which reads
        // getIntent(), does not process it a second time.
        handleNotificationClick(intent.getExtras());
        handleDeepLink(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Unregistering first means a resume that follows a pause without an onStop never
        // registers the same receiver twice.
        unregisterPushReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, pushFilter);

        Intent intent = getIntent();

        handleNotificationClick(intent.getExtras());
        handleDeepLink(intent);
        // Replacing the launch intent with an empty one stops the same click extras or deep link
        // from being handled again on the next resume.
        setIntent(new Intent());
        cancelNotifications(getApplicationContext());
    }

    private void initFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        this.flutterEngine = flutterEngine;

        appUtils = new ServerClient(getApplicationContext());
        fcmToken = appUtils.refreshFcmToken();
        keyValueStore = appUtils.getPrefs();
        mensajeDao = appUtils.getSession().getMensajeDao();

        FirebaseApp.initializeApp(this);
    }

    private void registerPushReceiver() {
        pushFilter = new IntentFilter();
        // Only intents matching these three actions reach the receiver, so exactly one branch
        // below runs for each broadcast.
        pushFilter.addAction("pushNotification");
        pushFilter.addAction("hunter.NATIVETOKEN");
        pushFilter.addAction("hunter.PS_RECEIVER");
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("pushNotification")) {
                    String messageJson = intent.getStringExtra("messageJson");
                    // Forwards the JSON text from the extra untouched as a NewAlert.
                    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "MyNativeChannel").invokeMethod("NewAlert", messageJson);
                }
                if (intent.getAction().equals("hunter.NATIVETOKEN")) {
                    // Sends the token stored under "FCMPushID", not the fcmToken field; after
                    // signOut this is the "SignOut" marker.
                    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "MyNativeChannel").invokeMethod(
                            "setTokenNative", keyValueStore.getString("FCMPushID"));
                }
                if (intent.getAction().equals("hunter.PS_RECEIVER")) {
                    String idActivo = intent.getStringExtra("idActivo");
                    // The concatenation turns a missing extra into the text "null".
                    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "MyNativeChannel").invokeMethod(
                            "activatePSById", "" + idActivo);
                }
            }
        };
    }

    private void registerMethodChannel(FlutterEngine flutterEngine) {
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "MyNativeChannel")
                .setMethodCallHandler((call, result) -> handleMethodCall(call, result));
    }

    // Dispatches the calls that arrive from Flutter on "MyNativeChannel".
    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each case answers Dart exactly once, through success or, for unknown names,
        // notImplemented. Argument values are cast to the expected parameter types, so a value of
        // the wrong type from Dart fails here.
        switch (call.method) {
            case "saveDataUser":
                keyValueStore.putString("userHunter", call.argument("usuario"));
                keyValueStore.putString("passHunter", call.argument("clave"));
                keyValueStore.putString("numeroCelular", call.argument("numeroCelular"));
                keyValueStore.putString("idDispositivo", call.argument("idDispositivo"));
                keyValueStore.putString("mac", call.argument("mac"));
                keyValueStore.putString("imei", call.argument("imei"));
                keyValueStore.putString("versionOs", call.argument("versionOs"));
                keyValueStore.putString("modeloDispositivo", call.argument("modeloDispositivo"));
                keyValueStore.putString("ip", call.argument("ip"));
                result.success(null);
                break;
            case "updateCountryActive":
                keyValueStore.putString("pais", call.argument("country"));
                result.success(null);
                break;
            case "getPreferencesJson":
                // Returns the whole "Hunter" preferences file as one JSON object.
                result.success(getPreferencesJson());
                break;
            case "blockDefaultAlert":
                keyValueStore.putBoolean("blockDefaultAlert", call.argument("block"));
                result.success(null);
                break;
            case "getAllAlerts":
                // Dart receives the BugReport JSON built from the refreshed token and every stored
                // message.
                result.success(buildBugReport());
                break;
            case "updateAllAlerts":
                clearClickedAlerts();
                result.success(null);
                break;
            case "setCountFrecuenciaUso":
                // Key example: IdActivo 7 gives "FrecUsoSP_7". The value is read back after
                // writing, so Dart sees what was actually persisted.
                appUtils.getPrefs().putInt(
                        "FrecUsoSP_" + call.argument("IdActivo"),
                        call.argument("value"));
                result.success(appUtils.getPrefs()
                        .getInt("FrecUsoSP_" + call.argument("IdActivo")));
                break;
            case "getCountFrecuenciaUso":
                result.success(appUtils.getPrefs()
                        .getInt("FrecUsoSP_" + call.argument("IdActivo")));
                break;
            case "setParkSec":
                // Writes the same value under both the "ParkSec_" key and the "ActParkSec_Cond_"
                // key, so it also changes what ActivadorParkSec_Conductor reports.
                appUtils.getPrefs().putBoolean(
                        "ParkSec_" + call.argument("IdActivo"),
                        call.argument("value"));
                appUtils.getPrefs().putBoolean(
                        "ActParkSec_Cond_" + call.argument("IdActivo"),
                        call.argument("value"));
                result.success(null);
                break;
            case "ActivadorParkSec_Conductor":
                String parkSecCondKey = "ActParkSec_Cond_" + call.argument("IdActivo");
                // Writes only when setValue is true; either way the stored value is returned, so
                // setValue false acts as a plain read.
                if ((boolean) call.argument("setValue")) {
                    appUtils.getPrefs().putBoolean(parkSecCondKey, call.argument("value"));
                }
                result.success(appUtils.getPrefs().getBoolean(parkSecCondKey));
                break;
            case "StateBlockSecureParking":
                // setState true stores a new state and always answers true; otherwise the state is
                // read through appUtils.getAlertState.
                if ((boolean) call.argument("setState")) {
                    result.success(setDefaultAlertState(
                            call.argument("state"),
                            call.argument("IdActivo"),
                            call.argument("time")));
                } else {
                    result.success(appUtils.getAlertState(call.argument("IdActivo")));
                }
                break;
            case "encryptAES":
                // Uses the same fixed key string that handleDeepLink uses to decrypt.
                result.success(AesCipher.encrypt(
                        call.argument("value"),
                        "AES_KEY_16_CHARS"));
                break;
            case "signOut":
                mensajeDao.deleteAll();
                signOut();
                result.success(null);
                break;
            case "deleteAllData":
                // Unlike signOut, this empties only the message table; stored preferences stay.
                mensajeDao.deleteAll();
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    // Reads the encrypted "data" parameter of a deep link and forwards it to Flutter by action.
    private void handleDeepLink(Intent intent) {
        // Intents without data, such as notification clicks or the empty intent set in onResume,
        // return here.
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;

        String url = data.toString();
        try {
            Map<String, String> params = ServerClient.parseUrl(new URL(url));

            // The first match wins, and EC is also the fallback. A link containing "am-pe" gives
            // "PE"; one with none of the four markers gives "EC".
            String country = url.contains("am-ec") ? "EC" :
                    url.contains("am-pe") ? "PE" :
                            url.contains("am-co") ? "CO" :
                                    url.contains("am-cl") ? "CL" : "EC";

            // Links without "deeplink" in their text are parsed but otherwise ignored.
            if (url.contains("deeplink")) {
                String jsonData = AesCipher.decrypt(params.get("data"), "AES_KEY_16_CHARS");
                Map<String, String> paramMap = ServerClient.jsonToMap(jsonData);

                // Only two app codes are accepted; any other value sends an error text to Dart and
                // stops. A missing "app" key throws, and the final catch absorbs it.
                if (!paramMap.get("app").equals("29")
                        && !paramMap.get("app").equals("32")) {
                    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "MyNativeChannel")
                            .invokeMethod("MessageError", "Este enlace no pertenece a la aplicación TRACKNOVA");
                    return;
                }

                // The action comes from the URL query, not the decrypted map. An unknown action
                // sends nothing; a missing one throws and is caught below.
                switch (params.get("action")) {
                    case "validate":
                        // Built by hand, with each link value passed through jsonEscape so quotes,
                        // backslashes and control characters are escaped.
                        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "MyNativeChannel")
                                .invokeMethod("ValidateAccount",
                                        "{\"app\":\"6\",\"user\":\"" + jsonEscape(paramMap.get("usuario")) + "\","
                                                + "\"key\":\"" + jsonEscape(paramMap.get("key")) + "\","
                                                + "\"pass\":\"" + jsonEscape(paramMap.get("clave")) + "\","
                                                + "\"country\":\"" + country + "\"}");
                        break;
                    case "login":
                        // Same payload as validate but without the key field.
                        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "MyNativeChannel")
                                .invokeMethod("ValidateAccount",
                                        "{\"app\":\"6\",\"user\":\"" + jsonEscape(paramMap.get("usuario")) + "\","
                                                + "\"pass\":\"" + jsonEscape(paramMap.get("clave")) + "\","
                                                + "\"country\":\"" + country + "\"}");
                        break;
                    case "resetpass":
                        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "MyNativeChannel")
                                .invokeMethod("ResetPassword",
                                        "{\"app\":\"6\",\"idUsuario\":\"" + jsonEscape(paramMap.get("idUsuario")) + "\","
                                                + "\"country\":\"" + country + "\","
                                                + "\"key\":\"" + jsonEscape(paramMap.get("key")) + "\"}");
                        break;
                }
            }
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            // Any failure, including decryption errors and missing parameters, is only printed;
            // nothing reaches Dart.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String jsonEscape(String value) {
        // String.valueOf turns a null argument into the text null, so a missing value is sent as
        // that word.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private void handleNotificationClick(Bundle extras) {
        if (extras == null) return;

        String clickNotification = extras.getString("clickNotification");
        if (clickNotification != null && !clickNotification.equals("")) {
            // Only the id is taken from the payload. The stored row, now marked clicked, is what
            // Dart receives; if no row has that id, nothing is sent.
            PushMessage message = markMessageRead(
                    jsonMapper.fromJson(clickNotification, PushMessage.class).getId(), true);
            if (message != null) {
                new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "MyNativeChannel")
                        .invokeMethod("NewAlert", jsonMapper.toJson(message));
            }
        }

        // The mere presence of the extra triggers StartConfig; its value is never read.
        if (extras.getString("Configuracion") != null) {
            new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "MyNativeChannel")
                    .invokeMethod("StartConfig", "start");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so dialogs appear only while the activity is
        // visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("MyData"));
    }

    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses MainActivity.this because an AlertDialog needs an activity context; the Aceptar
            // button only dismisses it.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(intent.getExtras().getString("titulo"));
            builder.setMessage(intent.getExtras().getString("alerta"));
            builder.setPositiveButton("Aceptar", null);
            builder.create().show();
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // The push receiver is registered again in onResume and the dialog receiver in onStart.
        unregisterPushReceiver();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
    }

    /**
     * Finds one message by IdMensaje, sets its clicked flag and persists it. Returns null when no
     * row matches.
     */
    private PushMessage markMessageRead(Long messageId, Boolean read) {
        PushMessage message =
                mensajeDao.queryBuilder()
                        .where(MensajeDao.Properties.IdMensaje.eq(messageId))
                        .unique();
        if (message != null) {
            message.setClicked(read);
            mensajeDao.update(message);
        }
        return message;
    }

    private void clearClickedAlerts() {
        List<PushMessage> clickedMessages =
                mensajeDao
                        .queryBuilder()
                        .where(MensajeDao.Properties.Clicked.eq(true))
                        .list();
        // Resets the clicked flag of each matching row, updating one row at a time.
        if (clickedMessages != null && clickedMessages.size() > 0) {
            for (PushMessage message : clickedMessages) {
                message.setClicked(false);
                mensajeDao.update(message);
            }
        }
    }

    private void scheduleMessageWorker() {
        OneTimeWorkRequest oneTimeRequest =
                new OneTimeWorkRequest.Builder(ProcessingWorker.class).setInitialDelay(1, TimeUnit.HOURS).build();
        // KEEP leaves a pending or running job named "WorkManagerMain" untouched. A later call
        // therefore neither adds a second job nor restarts the one-hour delay.
        WorkManager.getInstance().enqueueUniqueWork(
                "WorkManagerMain",
                ExistingWorkPolicy.KEEP,
                oneTimeRequest);
    }

    private void startBackgroundService() {
        // The plain start runs first; a foreground start is tried only if the service is still not
        // listed as running.
        startService(new Intent(this, BackgroundService.class));

        if (!isServiceRunning()) {
            androidx.core.content.ContextCompat.startForegroundService(
                    this,
                    new Intent(this, BackgroundService.class));
        }
    }

    private boolean isServiceRunning() {
        // Matches by class name among the services ActivityManager reports; Integer.MAX_VALUE
        // lifts the limit on how many are returned.
        ActivityManager manager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BackgroundService.class.getName()
                    .equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private String buildBugReport() {
        fcmToken = appUtils.refreshFcmToken();

        List<PushMessage> allMessages = mensajeDao.loadAll();

        BugReport bugReport =
                new BugReport(fcmToken, allMessages);
        String reportJson = jsonMapper.toJson(bugReport);

        // Sets "bugAlert" to true the first time; later calls leave it unchanged.
        if (!appUtils.getPrefs().getBoolean("bugAlert")) {
            appUtils.getPrefs().putBoolean("bugAlert", true);
        }

        System.out.println("Proceso Invalido Bug Encontrado");

        return reportJson;
    }

    private void signOut() {
        keyValueStore.putString("FCMPushID", "SignOut");

        appUtils.clearUserData(getApplicationContext());

        // Deletion is asynchronous and its listeners run later on the main thread, after the clear
        // below. The DeleteFCMPushID flags they write therefore survive.
        FirebaseMessaging.getInstance().deleteToken()
                .addOnCompleteListener(task -> {
                    // The flag becomes true after a successful deletion and returns to false only
                    // once a fresh token arrives. A failed fetch is logged and leaves it true; a
                    // failed deletion writes nothing.
                    if (task.isSuccessful()) {
                        keyValueStore.putBoolean("DeleteFCMPushID", true);
                        FirebaseMessaging.getInstance().getToken()
                                .addOnCompleteListener(new OnCompleteListener<String>() {
                                    @Override
                                    public void onComplete(Task<String> tokenTask) {
                                        if (!tokenTask.isSuccessful()) {
                                            Log.w("MainActivity",
                                                    "Fetching FCM registration token failed",
                                                    tokenTask.getException());
                                            return;
                                        }
                                        keyValueStore.putBoolean("DeleteFCMPushID", false);
                                    }
                                });
                    }
                });

        // Wipes every stored key, then writes the "SignOut" marker again because clear removed the
        // earlier one.
        keyValueStore.clear();
        keyValueStore.putString("FCMPushID", "SignOut");
    }

    private void unregisterPushReceiver() {
        try {
            // pushReceiver is null until configureFlutterEngine has run. Any error from
            // unregistering is logged rather than thrown.
            if (pushReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
            }
        } catch (Exception e) {
            Log.e("MainActivity", "unregisterReceiver ->" + e.getMessage());
        }
    }

    private boolean setDefaultAlertState(Boolean state, String moduleId, Integer blockMinutes) {
        // state must be non-null because it is unboxed. true stores no block time. false with
        // minutes stores the block's end time in epoch milliseconds as text; for example, 30 at
        // current time T stores T + 1800000. false without minutes stores a null blockTime. Every
        // path returns true.
        if (state) {
            keyValueStore.putString("stateDefaultAlert_" + moduleId, "{\"state\": true,\"blockTime\": null}");
        } else if (blockMinutes != null) {
            Calendar blockCal = Calendar.getInstance();
            blockCal.add(Calendar.MINUTE, blockMinutes);
            keyValueStore.putString("stateDefaultAlert_" + moduleId,
                    "{\"state\": false,\"blockTime\": \"" + blockCal.getTime().getTime() + "\"}");
            return true;
        } else {
            keyValueStore.putString("stateDefaultAlert_" + moduleId, "{\"state\": false,\"blockTime\": null}");
        }
        return true;
    }

    /**
     * Static, so any context can call it; cancels every notification this app has posted.
     */
    public static void cancelNotifications(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private String getPreferencesJson() {
        // All entries, whatever their types, are serialized by a fresh Gson into one JSON object.
        prefs =
                getBaseContext().getSharedPreferences("Hunter", MODE_PRIVATE);

        return new Gson().toJson(prefs.getAll());
    }
}
