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

import com.brisarex.hunter.Utils.MensajeDao;
import com.brisarex.hunter.Utils.ProcessingWorker;
import com.brisarex.hunter.Utils.ServerClient;
import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.embedding.android.h_2;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import model.BugReport;
import service.BackgroundService;
import storage.AesCipher;
import storage.KeyValueStore;
import storage.PushMessage;

import u6.i_2;
import u6.j_2;

import x0.p_2;
import x0.y_2;

public class MainActivity extends h_2 {
    private BroadcastReceiver pushReceiver;
    private IntentFilter pushFilter;
    private b5.e_2 jsonMapper = new b5.e_2();
    private KeyValueStore keyValueStore;
    private ServerClient appUtils;
    private io.flutter.embedding.engine.a_2 flutterEngine;
    private MensajeDao mensajeDao;
    private String cachedUser = "";
    private SharedPreferences prefs;

    @Override
    public void h(io.flutter.embedding.engine.a_2 flutterEngine) {
        initFlutterEngine(flutterEngine);
        registerPushReceiver();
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
        handleNotificationClick(intent.getExtras());
        handleDeepLink(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        j0.a_2.b(this).c(pushReceiver, pushFilter);

        Intent intent = getIntent();

        handleNotificationClick(intent.getExtras());
        handleDeepLink(intent);
        cancelNotifications(getApplicationContext());
    }

    private void initFlutterEngine(io.flutter.embedding.engine.a_2 flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        this.flutterEngine = flutterEngine;

        appUtils = new ServerClient(getApplicationContext());
        cachedUser = appUtils.refreshFcmToken();
        keyValueStore = appUtils.getPrefs();
        mensajeDao = appUtils.getSession().getMensajeDao();

        c4.e_2.t(this);
    }

    private void registerPushReceiver() {
        pushFilter = new IntentFilter();
        pushFilter.addAction("pushNotification");
        pushFilter.addAction("hunter.NATIVETOKEN");
        pushFilter.addAction("hunter.PS_RECEIVER");
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("pushNotification")) {
                    String messageJson = intent.getStringExtra("messageJson");
                    new j_2(flutterEngine.j().l(), "MyNativeChannel").c("NewAlert", messageJson);
                }
                if (intent.getAction().equals("hunter.NATIVETOKEN")) {
                    new j_2(flutterEngine.j().l(), "MyNativeChannel").c(
                            "setTokenNative", "" + keyValueStore.getString("FCMPushID"));
                }
                if (intent.getAction().equals("hunter.PS_RECEIVER")) {
                    String idActivo = intent.getStringExtra("idActivo");
                    new j_2(flutterEngine.j().l(), "MyNativeChannel").c(
                            "activatePSById", "" + idActivo);
                }
            }
        };
    }

    private void registerMethodChannel(io.flutter.embedding.engine.a_2 flutterEngine) {
        new j_2(flutterEngine.j().l(), "MyNativeChannel")
                .e((call, result) -> handleMethodCall(call, result));
    }

    // Dispatches the calls that arrive from Flutter on "MyNativeChannel".
    private void handleMethodCall(i_2 call, j_2.d_2 result) {
        switch (call.a) {
            case "saveDataUser":
                keyValueStore.putString("userHunter", call.a("usuario"));
                keyValueStore.putString("passHunter", call.a("clave"));
                keyValueStore.putString("numeroCelular", call.a("numeroCelular"));
                keyValueStore.putString("idDispositivo", call.a("idDispositivo"));
                keyValueStore.putString("mac", call.a("mac"));
                keyValueStore.putString("imei", call.a("imei"));
                keyValueStore.putString("versionOs", call.a("versionOs"));
                keyValueStore.putString("modeloDispositivo", call.a("modeloDispositivo"));
                keyValueStore.putString("ip", call.a("ip"));
                break;
            case "updateCountryActive":
                keyValueStore.putString("pais", (String) call.a("country"));
                break;
            case "getPreferencesJson":
                result.a(getPreferencesJson());
                break;
            case "blockDefaultAlert":
                keyValueStore.putBoolean("blockDefaultAlert", (Boolean) call.a("block"));
                break;
            case "getAllAlerts":
                result.a(buildBugReport());
                break;
            case "updateAllAlerts":
                clearClickedAlerts();
                break;
            case "setCountFrecuenciaUso":
                appUtils.getPrefs().putInt(
                        "FrecUsoSP_" + call.a("IdActivo"),
                        (Integer) call.a("value"));
                result.a(appUtils.getPrefs()
                        .getInt("FrecUsoSP_" + call.a("IdActivo")));
                break;
            case "getCountFrecuenciaUso":
                result.a(appUtils.getPrefs()
                        .getInt("FrecUsoSP_" + call.a("IdActivo")));
                break;
            case "setParkSec":
                appUtils.getPrefs().putBoolean(
                        "ParkSec_" + call.a("IdActivo"),
                        (Boolean) call.a("value"));
                appUtils.getPrefs().putBoolean(
                        "ActParkSec_Cond_" + call.a("IdActivo"),
                        (Boolean) call.a("value"));
                break;
            case "ActivadorParkSec_Conductor":
                String parkSecCondKey = "ActParkSec_Cond_" + call.a("IdActivo");
                if ((boolean) call.a("setValue")) {
                    appUtils.getPrefs().putBoolean(parkSecCondKey, (Boolean) call.a("value"));
                }
                result.a(appUtils.getPrefs().getBoolean(parkSecCondKey));
                break;
            case "StateBlockSecureParking":
                if ((boolean) call.a("setState")) {
                    result.a(setDefaultAlertState(
                            (Boolean) call.a("state"),
                            (String) call.a("IdActivo"),
                            (Integer) call.a("time")));
                } else {
                    result.a(appUtils.getDefaultAlertState((String) call.a("IdActivo")));
                }
                break;
            case "encryptAES":
                result.a(AesCipher.encrypt(
                        (String) call.a("value"),
                        "AES_KEY_16_CHARS"));
                break;
            case "signOut":
                mensajeDao.f();
                signOut();
                break;
            case "deleteAllData":
                mensajeDao.f();
                break;
            default:
                result.c();
        }
    }

    // Reads the encrypted "data" parameter of a deep link and forwards it to Flutter by action.
    private void handleDeepLink(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;

        String url = data.toString();
        try {
            Map<String, String> params = ServerClient.getQueryParams(new URL(url));

            String country = url.contains("am-ec") ? "EC" :
                    url.contains("am-pe") ? "PE" :
                            url.contains("am-co") ? "CO" :
                                    url.contains("am-cl") ? "CL" : "EC";

            if (url.contains("deeplink")) {
                String jsonData = AesCipher.decrypt(params.get("data"), "AES_KEY_16_CHARS");
                Map paramMap = ServerClient.jsonToMap(jsonData);

                if (!((String) paramMap.get("app")).toString().equals(String.valueOf(29))
                        && !((String) paramMap.get("app")).toString().equals("32")) {
                    new j_2(flutterEngine.j().l(), "MyNativeChannel")
                            .c("MessageError", "Este enlace no pertenece a la aplicación TRACKNOVA");
                    return;
                }

                switch (params.get("action")) {
                    case "validate":
                        new j_2(flutterEngine.j().l(), "MyNativeChannel")
                                .c("ValidateAccount",
                                        "{\"app\":\"6\",\"user\":\"" + jsonEscape((String) paramMap.get("usuario")) + "\","
                                                + "\"key\":\"" + jsonEscape((String) paramMap.get("key")) + "\","
                                                + "\"pass\":\"" + jsonEscape((String) paramMap.get("clave")) + "\","
                                                + "\"country\":\"" + country + "\"}");
                        break;
                    case "login":
                        new j_2(flutterEngine.j().l(), "MyNativeChannel")
                                .c("ValidateAccount",
                                        "{\"app\":\"6\",\"user\":\"" + jsonEscape((String) paramMap.get("usuario")) + "\","
                                                + "\"pass\":\"" + jsonEscape((String) paramMap.get("clave")) + "\","
                                                + "\"country\":\"" + country + "\"}");
                        break;
                    case "resetpass":
                        new j_2(flutterEngine.j().l(), "MyNativeChannel")
                                .c("ResetPassword",
                                        "{\"app\":\"6\",\"idUsuario\":\"" + jsonEscape((String) paramMap.get("idUsuario")) + "\","
                                                + "\"country\":\"" + country + "\","
                                                + "\"key\":\"" + jsonEscape((String) paramMap.get("key")) + "\"}");
                        break;
                }
            }
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String jsonEscape(String value) {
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
            PushMessage message = markMessageRead(
                    jsonMapper.l(clickNotification, PushMessage.class).getIdMensaje(), true);
            if (message != null) {
                new j_2(flutterEngine.j().l(), "MyNativeChannel")
                        .c("NewAlert", jsonMapper.t(message));
            }
        }

        if (extras.getString("Configuracion") != null) {
            new j_2(flutterEngine.j().l(), "MyNativeChannel")
                    .c("StartConfig", "start");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        j0.a_2.b(this).c(alertReceiver, new IntentFilter("MyData"));
    }

    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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
        unregisterPushReceiver();
        j0.a_2.b(this).e(alertReceiver);
    }

    private PushMessage markMessageRead(Long messageId, Boolean read) {
        PushMessage message =
                mensajeDao.w()
                        .j(MensajeDao.Properties.IdMensaje.a(messageId))
                        .i();
        if (message != null) {
            message.setClicked(read);
            mensajeDao.z(message);
        }
        return message;
    }

    private void clearClickedAlerts() {
        List<PushMessage> clickedMessages =
                mensajeDao
                        .w()
                        .j(MensajeDao.Properties.Clicked.a(true))
                        .h();
        if (clickedMessages != null && clickedMessages.size() > 0) {
            for (PushMessage message : clickedMessages) {
                message.setClicked(false);
                mensajeDao.z(message);
            }
        }
    }

    private void scheduleMessageWorker() {
        p_2 oneTimeRequest =
                new p_2.a_2(ProcessingWorker.class).a();
        y_2.e().d(
                "WorkManagerMain",
                x0.f_2.KEEP,
                oneTimeRequest);
    }

    private void startBackgroundService() {
        Intent receiverIntent = new Intent(this, BackgroundService.class);
        startService(receiverIntent);

        boolean isReceiverStarted = isServiceRunning();

        if (!isReceiverStarted) {
            androidx.core.content.a_2.n(
                    this,
                    new Intent(this, BackgroundService.class));
        }
    }

    private boolean isServiceRunning() {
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
        cachedUser = appUtils.refreshFcmToken();

        List<String> basicInfo = new ArrayList<>();
        List<PushMessage> allMessages = mensajeDao.o();

        BugReport bugReport =
                new BugReport(cachedUser, allMessages);
        String reportJson = jsonMapper.t(bugReport);

        if (!appUtils.getPrefs().getBoolean("bugAlert")) {
            appUtils.getPrefs().putBoolean("bugAlert", true);
        }

        System.out.println("Proceso Invalido Bug Encontrado");

        return reportJson;
    }

    private void signOut() {
        keyValueStore.putString("FCMPushID", "SignOut");

        appUtils.clearUserData(getApplicationContext());

        FirebaseMessaging.s().p()
                .b(task -> {
                    if (task.o()) {
                        keyValueStore.putBoolean("DeleteFCMPushID", true);
                        FirebaseMessaging.s().v()
                                .b(new a4.d_2<String>() {
                                    @Override
                                    public void a(a4.i_2<String> pushToken) {
                                        if (!pushToken.o()) {
                                            Log.w("MainActivity",
                                                    "Fetching FCM registration token failed",
                                                    pushToken.j());
                                            return;
                                        }
                                        keyValueStore.putBoolean("DeleteFCMPushID", false);
                                        String token = pushToken.k();
                                    }
                                });
                    }
                });

        keyValueStore.clear();
        keyValueStore.putString("FCMPushID", "SignOut");
    }

    private void unregisterPushReceiver() {
        try {
            if (pushReceiver != null) {
                j0.a_2.b(this).e(pushReceiver);
            }
        } catch (Exception e) {
            Log.e("MainActivity", "unregisterReceiver ->" + e.getMessage());
        }
    }

    private boolean setDefaultAlertState(Boolean state, String moduleId, Integer countFrecuencia) {
        if (state) {
            keyValueStore.putString("stateDefaultAlert_" + moduleId, "{\"state\": true,\"blockTime\": null}");
        } else if (countFrecuencia != null) {
            Calendar blockCal = Calendar.getInstance();
            blockCal.add(Calendar.MINUTE, countFrecuencia);
            keyValueStore.putString("stateDefaultAlert_" + moduleId,
                    "{\"state\": false,\"blockTime\": \"" + blockCal.getTime().getTime() + "\"}");
            return true;
        } else {
            keyValueStore.putString("stateDefaultAlert_" + moduleId, "{\"state\": false,\"blockTime\": null}");
        }
        return true;
    }

    public static void cancelNotifications(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private String getPreferencesJson() {
        prefs =
                getBaseContext().getSharedPreferences("Hunter", 0);

        return new b5.e_2().t(prefs.getAll());
    }
}
