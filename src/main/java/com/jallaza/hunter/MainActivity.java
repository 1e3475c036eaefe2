/*
 * Hosts the Flutter UI and serves the "MyNativeChannel" method channel, through which Dart reads
 * and resets stored alerts in the Mensaje table, reads shared preferences, and saves phone and
 * country values. configureFlutterEngine must run first, because it sets up the DAO, the
 * preferences helper, the FCM token request, the push receiver and the channel that the other
 * methods use. Local "pushNotification" broadcasts received between onResume and onStop are
 * forwarded to Dart as "NewAlert". A "clickNotification" extra on the launching or new intent
 * marks that alert clicked and also sends it as "NewAlert".
 */
package com.jallaza.hunter;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.storage.db.AlertsPayload;
import com.app.storage.db.DaoSession;
import com.app.storage.db.Mensaje;
import com.app.storage.db.PreferencesHelper;

import com.jallaza.hunter.Clases.MensajeDao;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import com.google.gson.Gson;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import io.flutter.plugins.GeneratedPluginRegistrant;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FlutterActivity {

    /**
     * Created in configureFlutterEngine, but only registered with LocalBroadcastManager in
     * onResume.
     */
    public BroadcastReceiver pushReceiver;
    public Gson gson;
    /**
     * Stays null until getPreferencesJson runs, so clearPreferences returns false before that.
     */
    public SharedPreferences sharedPreferences;
    public PreferencesHelper prefs;
    public MensajeDao mensajeDao;
    public DaoSession daoSession;
    /**
     * Empty until the asynchronous token request in fetchFcmToken succeeds; getAllAlerts sends
     * whatever value it holds at the time.
     */
    public String fcmToken = "";
    public FlutterEngine flutterEngine;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {



        GeneratedPluginRegistrant.registerWith(flutterEngine);

        this.flutterEngine = flutterEngine;
        // The cast requires the app's Application class to be DaoMasterOrm, whose onCreate has
        // already built the session.
        daoSession= ((DaoMasterOrm) getApplication()).getDaoSession();

        gson = new Gson();
        mensajeDao = daoSession.getMensajeDao();
        prefs = new PreferencesHelper(getApplicationContext());

        // Firebase is initialized before the token request so that FirebaseMessaging.getInstance
        // has an app to use.
        FirebaseApp.initializeApp(MainActivity.this);
        fetchFcmToken();
        registerPushReceiver();

        // The channel handler is set last, after every field it reads has been assigned.
        setupMethodChannel(flutterEngine);
    }

    public final void setupMethodChannel(FlutterEngine flutterEngine)
    {
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "MyNativeChannel")
                .setMethodCallHandler(
                        (call, result) -> handleMethodCall(call, result)
                );
    }


    private void handleMethodCall(MethodCall call, MethodChannel.Result result)
    {

        // Every branch answers the call exactly once; an unknown method name gets notImplemented,
        // so the Dart side is not left waiting.
        switch (call.method) {
            case "clearPreferencesOld":
                boolean clearPreferencesReturn =  clearPreferences();
                result.success(clearPreferencesReturn);
                break;
            case "getAllAlerts":
                String getAllAlertsReturn= getAllAlerts();
                result.success(getAllAlertsReturn);
                break;
            case "getPreferencesJson":
                String getPreferencesJsonReturn= getPreferencesJson();
                result.success(getPreferencesJsonReturn);
                break;
            // Sets Clicked back to false on every alert where it is true; no other field changes.
            case "updateAllAlerts":
                this.resetClickedAlerts();
                result.success(null);
                break;
            case "deleteAllData":
                this.deleteAllData();
                result.success(null);
                break;
            case "savePhoneNumber":
                // A missing argument arrives as null and is passed on unchanged.
                final String phoneNumber = call.argument("phone");
                savePhoneNumber(phoneNumber);
                result.success(null);
                break;
            case "updateCountryActive":

                String country = call.argument("country");
                setCountry(country);
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }

    }

    public final boolean clearPreferences() {
        if (this.sharedPreferences != null) {
            // apply() writes asynchronously, so true is returned before the file is updated.
            this.sharedPreferences.edit().clear().apply();
            return true;
        }
        return false;
    }

    public final void registerPushReceiver() {
        this.pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver is registered only for "pushNotification", so this check repeats
                // the filter; the messageJson extra goes to Dart unparsed.
                if (intent.getAction().equals("pushNotification")) {
                    String value = intent.getStringExtra("messageJson");
                    new MethodChannel(MainActivity.getFlutterEngine(MainActivity.this).getDartExecutor().getBinaryMessenger(), "MyNativeChannel").invokeMethod("NewAlert", value);
                }
            }
        };
    }

    public final void unregisterPushReceiver() {
        try {
            if (this.pushReceiver != null)
                LocalBroadcastManager.getInstance(this).unregisterReceiver(this.pushReceiver);

        } catch (Exception ex) {
            // Failures are logged here and not rethrown to onStop or onDestroy.
            Log.e("MainActivityAndroid", "unregisterReceiver ->" + ex.getMessage());
        }
    }

    public final void deleteAllData() {
        // Removes every row from the Mensaje table.
        this.mensajeDao.deleteAll();
    }

    public final String getAllAlerts() {
        String json = "";
        List<Mensaje> alerts = new ArrayList<Mensaje>();
        List<Mensaje> alertsDb = this.mensajeDao.loadAll();

        // The payload pairs the current token, possibly still empty, with every stored alert, and
        // Gson turns it into the JSON string returned to Dart.
        AlertsPayload alertsPayload = new AlertsPayload(this.fcmToken,alertsDb);

        json = gson.toJson(alertsPayload);
        // The detailed dump prints only on the first call; the "bugAlert" preference then stays
        // true, so later calls skip it.
        if(!prefs.getBoolean("bugAlert")) {
            System.out.println("getAllAlerts:PassFlutter:Token"+ alertsPayload.getToken());
            System.out.println("getAllAlerts:PassFlutter:Token"+ alertsPayload.getAlerts().toString());
            System.out.println("getAllAlerts:json"+ json);
            prefs.setBoolean("bugAlert",true);
        }
        System.out.println("Proceso Invalido Bug Encontrado");
        return json;
    }


    public final String getPreferencesJson() {
        Gson gson = new Gson();
        // Reads the "Hunter" preferences file and keeps the handle, which later lets
        // clearPreferences clear that same file.
        this.sharedPreferences = getBaseContext().getSharedPreferences("Hunter", Context.MODE_PRIVATE);
        // getAll returns a key-to-value map, so the JSON is one object with each stored preference
        // as a member.
        String json = gson.toJson(sharedPreferences.getAll());

        return json;
    }

    public final void fetchFcmToken()
    {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener( new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // On failure fcmToken keeps its previous value, which is empty if no fetch
                        // has succeeded.
                        if (!task.isSuccessful()) {
                            Log.w("MainActivityAndroid", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        setFcmToken(MainActivity.this, task.getResult());

                        Log.d("Main", "Token ID:"+ getFcmToken(MainActivity.this));
                    }
                });
    }

    public final void savePhoneNumber(String phone) {
        this.prefs.setString("celular", phone);

    }

    /**
     * Sets the clicked flag of the alert with the given id and stores it.
     */
    public final Mensaje updateAlertClicked(Long idMensaje, Boolean clicked) {
        // IdMensaje is the primary key, so unique() finds at most one row and returns null when
        // there is none.
        QueryBuilder<Mensaje> queryDao = mensajeDao.queryBuilder();
        queryDao = queryDao.where(MensajeDao.Properties.IdMensaje.eq(idMensaje));

        Mensaje mensajeUpdate = queryDao.unique();

        if (mensajeUpdate != null) {
            mensajeUpdate.setClicked(clicked);
            // Only a found row is written. With no match nothing is stored and null is returned,
            // which the callers serialize to the JSON text null.
            mensajeDao.update(mensajeUpdate);
        }

        return mensajeUpdate;

    }

    /**
     * reset attribute clicked = false
     */
    public final void resetClickedAlerts() {
        QueryBuilder<Mensaje> queryDao = mensajeDao.queryBuilder();
        // Clicked is stored as 1 or 0, so this matches rows holding 1; rows whose Clicked is NULL
        // are left alone.
        queryDao = queryDao.where(MensajeDao.Properties.Clicked.eq(true));
        List<Mensaje> mensajes = queryDao.list();

        if (mensajes != null && mensajes.size() > 0) {
            // Each match is written back with its own update call.
            for (Mensaje mensaje : mensajes
            ) {
                mensaje.setClicked(false);
                mensajeDao.update(mensaje);
            }
        }

    }

    public final void setCountry(String country) {
        this.prefs.setString("pais", country);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterPushReceiver();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a notification tap delivered while the activity already exists, using the same
        // steps onResume applies to the launching intent.
        Bundle extras = intent.getExtras();

        if (extras != null) {
            String alert = extras.getString("clickNotification");

            if (alert != null && !alert.equals("")) {
                // Only the id of the parsed alert is used. The row is reloaded from the database,
                // so Dart receives the stored values with Clicked set to true.
                Mensaje alertReceived = gson.fromJson(alert, Mensaje.class);
                Long idAlert = alertReceived.getIdMensaje();
                Mensaje alertUpdated = this.updateAlertClicked(idAlert, true);
                new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "MyNativeChannel").invokeMethod("NewAlert",gson.toJson(alertUpdated));

            }

        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Registered on every resume and paired with unregistering in onStop; a resume without a
        // stop unregisters it first, so it is never registered twice.
        this.unregisterPushReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter("pushNotification"));
        // The handled intent is replaced below, so a later resume does not repeat this marking
        // and the "NewAlert" call.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            String alert = extras.getString("clickNotification");
            if (alert != null && !alert.equals("")) {
                Mensaje alertReceived = gson.fromJson(alert, Mensaje.class);
                Long idAlert = alertReceived.getIdMensaje();
                Mensaje alertUpdated = this.updateAlertClicked(idAlert, true);

                    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "MyNativeChannel").invokeMethod("NewAlert",gson.toJson(alertUpdated));


            }

        }
        setIntent(new Intent());
        // Every resume clears all of this app's posted notifications.
        cancelNotifications(getApplicationContext());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping ends the forwarding of push broadcasts until the next resume.
        this.unregisterPushReceiver();
    }

    public static FlutterEngine getFlutterEngine(MainActivity mainActivity)
    {
        return (mainActivity.flutterEngine);
    }

    public static String getFcmToken(MainActivity mainActivity)
    {
        return mainActivity.fcmToken;
    }

    /**
     * Called from the token callback; returns the value it stored.
     */
    public static String setFcmToken(MainActivity mainActivity,String value) {
        mainActivity.fcmToken = value;
        return value;
    }

    /**
     * Cancel all notifications
     */
    public static void cancelNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }


}
