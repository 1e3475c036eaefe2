/*
 * Receives Firebase Cloud Messaging data messages, turns each into a PushMessage and decides
 * whether to store and show it. onMessageReceived sets up a fresh ServerClient session and the
 * message DAO, then handlePayload parses the "data" object. PING messages only confirm reception;
 * other messages are checked for a duplicate id, filtered by the secure-parking rules and the
 * default-alert block, and passed to saveAndNotify. The helpers read the session and mensajeDao
 * fields set in onMessageReceived, so they must run after it. onNewToken stores a refreshed token
 * in the prefs and announces it through a local broadcast.
 */
package com.brisarex.hunter.FCM;

import android.content.Intent;
import android.location.Location;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brisarex.hunter.Utils.MensajeDao;
import com.brisarex.hunter.Utils.ServerClient;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import model.AlertState;
import model.PushMessage;

import notification.NotificationHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMFlutterService extends FirebaseMessagingService {
    MensajeDao mensajeDao;
    private LocalBroadcastManager broadcastManager;
    private ServerClient session;
    Gson jsonParser = new Gson();

    /**
     * Inserts before notifying, so the message is stored on both paths. A foreground app gets an
     * in-app broadcast; a background app gets a tappable system notification.
     */
    private void saveAndNotify(PushMessage message) {
        NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
        mensajeDao.insert(message);
        if (!session.isAppInBackground()) {
            notificationHelper.broadcastMessage(message);
        } else {
            notificationHelper.showClickNotification(message);
        }
    }

    /**
     * The token argument is not put in the intent, whose messageJson extra is the literal text
     * "null"; onNewToken has already stored the token under "FCMPushID" before this call.
     */
    private void broadcastToken(String token) {
        Intent intentFCM = new Intent("hunter.NATIVETOKEN");
        intentFCM.putExtra("messageJson", "null");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentFCM);
        // Only when the user's credentials are stored
        if (session.hasPref("numeroCelular") && session.hasPref("userHunter") && session.hasPref("passHunter")) {
            session.updateUserInfo(getApplicationContext());
        }
    }

    /**
     * Decides whether a SECUREPARKING message is shown, and may change the per-asset usage counter
     * FrecUsoSP_<IdActivo> as a side effect. The message body must be JSON with an "Alerta" object
     * holding IdActivo, Latitud, Longitud and FechaHora. A missing field or bad JSON throws, which
     * handlePayload catches, and the message is dropped.
     */
    private boolean shouldShowSecureParking(PushMessage message) {
        JsonObject jsonMessage = jsonParser.fromJson(message.getMessage(), JsonObject.class);
        JsonObject alerta = jsonParser.fromJson(jsonMessage.get("Alerta"), JsonObject.class);
        String idActivo = alerta.get("IdActivo").getAsString();
        String activoParkSec = "ParkSec_" + idActivo;
        String frecUsoSPKey = "FrecUsoSP_" + idActivo;
        String flagActRemotaKey = "ActParkSec_Cond_" + idActivo;
        if (!(session.getPrefs().getBoolean(activoParkSec))) { // no se activa el secure parking del motivo
            // GeoX is used as latitude and GeoY as longitude. distanceTo gives meters, so the 100
            // compared below is 100 m.
            Location motoLoc = new Location("");
            motoLoc.setLatitude(session.getPrefs().getDouble("GeoX"));
            motoLoc.setLongitude(session.getPrefs().getDouble("GeoY"));
            Location ignitionLoc = new Location("");
            ignitionLoc.setLatitude(alerta.get("Latitud").getAsDouble());
            ignitionLoc.setLongitude(alerta.get("Longitud").getAsDouble());
            //distancia entre la posicion de la moto y la posicion de la ignicion
            float distance = motoLoc.distanceTo(ignitionLoc);

            // If the alert state for this asset is disabled, nothing below runs and the method
            // returns false.
            if(jsonParser.fromJson(session.getAlertState(idActivo), AlertState.class).isEnabled()) {
                if (message.getSubtype().equals("IGNITIONON")) {
                    // Near and recent: the message is never shown here, but the counter goes up by
                    // one while it is below 20, so it tops out at 20. For example, a counter at 5
                    // becomes 6, which is over 5, so hunter.PS_RECEIVER is broadcast for this
                    // asset.
                    if (distance < 100 && isRecentTimestamp(alerta.get("FechaHora").getAsString())) { // si esta cerca de la moto y es un evento reciente
                        if (!(session.getPrefs().getBoolean(flagActRemotaKey)) && session.getPrefs().getInt(frecUsoSPKey) < 20) { // si no se activo de forma remota
                            session.getPrefs().putInt(frecUsoSPKey, session.getPrefs().getInt(frecUsoSPKey) + 1);
                            if (session.getPrefs().getInt(frecUsoSPKey) > 5) { // si el contador de uso de esa moto supera 5
                                Intent intentPW = new Intent("hunter.PS_RECEIVER");
                                intentPW.putExtra("idActivo", idActivo);
                                LocalBroadcastManager.getInstance(this).sendBroadcast(intentPW);
                            }
                        }
                    } else { // si esta lejos
                        // A distance of exactly 100 m, or a stale event, matches neither branch
                        // and ends in false.
                        if (distance > 100 && isRecentTimestamp(alerta.get("FechaHora").getAsString())) {
                            if (session.getPrefs().getBoolean(flagActRemotaKey)) { // si la alerta fue activada de forma remota
                                return true;
                            } else { // no fue activada remotamente
                                // Far, recent and not set remotely: both branches lower the
                                // counter by one, floored at 0. For example, 7 becomes 6 and the
                                // message is shown; 3 becomes 2 and it is not.
                                if (session.getPrefs().getInt(frecUsoSPKey) > 5) { // revisar el uso para ese activo
                                    int freqSP = session.getPrefs().getInt(frecUsoSPKey) - 1 >= 0 ? session.getPrefs().getInt(frecUsoSPKey) - 1 : 0;
                                    session.getPrefs().putInt(frecUsoSPKey, freqSP);
                                    return true;
                                } else { // no hubo uso relevante del parksec en esa moto
                                    int freqSP = session.getPrefs().getInt(frecUsoSPKey) - 1 < 0 ? 0 : session.getPrefs().getInt(frecUsoSPKey) - 1;
                                    session.getPrefs().putInt(frecUsoSPKey, freqSP);
                                }
                            }
                        }
                    }
                } else { // no es ignitionon
                    // For other subtypes, a far and recent event is shown only if the remote flag
                    // is set or the counter is above 5; the counter is left unchanged.
                    if ((distance > 100 && isRecentTimestamp(alerta.get("FechaHora").getAsString()))) { // esta lejos de la moto
                        if (!(session.getPrefs().getBoolean(flagActRemotaKey)) && !(session.getPrefs().getInt(frecUsoSPKey) > 5)) { // si no fue activado por web ni hubo uso relevante de la funcion
                        } else { // si hubo uso relevante o fue activado
                            return true;
                        }
                    }
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * The timestamp is parsed in the device's default time zone. Its age is now minus the event
     * time; when TimeWeb is set, the larger of that and TimeWeb minus the event time is used. For
     * example, an event 90 s ago with TimeWeb 150 s after the event gives 150 s, which is not
     * recent. An event in the future gives a negative age and counts as recent. A parse failure
     * returns false.
     */
    private Boolean isRecentTimestamp(String timestamp) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        final Date d;
        try {
            d = sdf.parse(timestamp);
            long timeDiff = new Date().getTime() - d.getTime();
            long timeWeb = session.getPrefs().getLong("TimeWeb");
            if(timeWeb > 0){

                timeDiff = new Date().getTime() - d.getTime();

                long timeWebDiff = timeWeb - d.getTime();
                if (timeWebDiff > timeDiff) {
                    timeDiff = timeWebDiff;
                }
            }
            Integer segundos = (int) (timeDiff / 1000);
            if(segundos < 120){
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same age rule as isRecentTimestamp but returns the seconds, or -9999 when parsing
     * fails.
     */
    private int secondsSince(String timestamp) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        final Date d;
        try {
            d = sdf.parse(timestamp);
            long timeDiff = new Date().getTime() - d.getTime();
            long timeWeb = session.getPrefs().getLong("TimeWeb");
            if(timeWeb > 0){

                timeDiff = new Date().getTime() - d.getTime();

                long timeWebDiff = timeWeb - d.getTime();
                if (timeWebDiff > timeDiff) {
                    timeDiff = timeWebDiff;
                }
            }
            Integer segundos = (int) (timeDiff / 1000);
            return segundos;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return -9999;
    }

    /**
     * Formats epoch milliseconds in the same "yyyyMMdd HH:mm:ss" pattern and the default time
     * zone; a null argument throws on unboxing.
     */
    private String formatTimestamp(Long timestamp) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        final Date d;
        d = new Date(timestamp);
        String s = sdf.format(d);
        return s;
    }

    /**
     * Every listed field must be present in "data", or a JSONException is logged and the message
     * dropped. A non-numeric id throws from the Long conversion and is caught by the general
     * handler. New messages start with isClicked false.
     */
    private void handlePayload(JSONObject payload) {
        try {
            JSONObject data = payload.getJSONObject("data");
            PushMessage message = new PushMessage(
                    new Long(data.getString("id")),
                    data.getString("image"),
                    data.getBoolean("is_background"),
                    data.getString("subtitle"),
                    data.getString("title"),
                    data.getString("message"),
                    data.getString("type"),
                    data.getString("subtype"),
                    data.getString("timestamp"),
                    false
            );
            if (message.getType().equals("PING")){
                 session.confirmPingReception();

            } else {
                // The alert state is updated before the duplicate check, so it runs even for a
                // message id that is already stored.
                session.updateAlertState(message.getId().toString());
                if (!session.hasMessage(message.getId(), mensajeDao)) { // if duplicated, discard it
                    if (message.getType().equals("SECUREPARKING")) {
                        if (shouldShowSecureParking(message)) {
                            saveAndNotify(message);
                        }
                    } else { // otro tipo de mensaje
                        // An ALERTA with subtype DEFAULT is skipped when blockDefaultAlert is
                        // true; every other type is saved and shown.
                        if (message.getType().equals("ALERTA") && message.getSubtype().equals("DEFAULT") && session.getPrefs().getBoolean("blockDefaultAlert")) { // debe saltarse la default alert
                        } else { // solo se salta la default, cualquier otro mensaje se guarda y muestra
                            saveAndNotify(message);
                        }
                    }
                }
            }
        } catch (JSONException jsonException) {
            Log.e("FCMFlutterService", "Json Exception: " + jsonException.getMessage());
        } catch (Exception e) {
            Log.e("FCMFlutterService", "Exception: " + e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Runs for each message, so the fields used by handlePayload and its helpers are always
        // set here first.
        session = new ServerClient(getApplicationContext());
        session.syncServerTime(getApplicationContext());
        mensajeDao = session.getSession().getMensajeDao();
        Log.d("FCMFlutterService", "From: " + remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0) {
            Log.d("FCMFlutterService", "Message data payload: " + remoteMessage.getData());
            try {
                // The JSON is built from the string form of the data map, so handlePayload needs a
                // "data" entry in it.
                JSONObject payload = new JSONObject(remoteMessage.getData().toString());
                handlePayload(payload);
            } catch (Exception e) {
                Log.e("FCMFlutterService", "Exception: " + e.getMessage());
            }
        }
        if (remoteMessage.getNotification() != null) {
            Log.d("FCMFlutterService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        Log.d("FCMFlutterService", "-- Refreshed token");
        // Needed when no message has yet run onMessageReceived in this service instance.
        if (session == null)
            session = new ServerClient(getApplicationContext());
        session.getPrefs().putString("FCMPushID", refreshedToken);
        broadcastToken(refreshedToken);
    }
}
