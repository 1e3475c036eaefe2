/*
 * Handles Firebase data messages by turning each payload into a Mensaje, reporting its receipt to
 * a backend, and saving and surfacing only ids not yet in the local greenDAO table. When the app
 * is in the foreground, a new message goes out as a local broadcast. When it is in the background,
 * it becomes a tray notification. onMessageReceived must set preferences and daoSession before
 * handlePushData runs. handlePushData sets the intent field that showNotification then reuses.
 * Exceptions on this path are logged and not rethrown.
 */
package com.jallaza.hunter.FCM;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallaza.hunter.Clases.MensajeDao;
import com.jallaza.hunter.DaoMasterOrm;
import com.jallaza.hunter.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.hunter.app.api.ApiClient;
import com.hunter.app.api.ApiService;
import com.hunter.app.data.AlertResponse;
import com.app.storage.db.DaoSession;
import com.app.storage.db.Mensaje;
import com.hunter.app.data.PreferencesManager;
import com.hunter.app.notification.NotificationHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FCMFlutterService extends FirebaseMessagingService {
    public static final String TAG = FCMFlutterService.class.getSimpleName();

    /**
     * Null until handlePushData runs, which replaces it on every message; showNotification reads
     * it and adds flags and extras to this same object.
     */
    public Intent intent = null;
    public PreferencesManager preferences;
    public DaoSession daoSession;
    public NotificationHelper notificationHelper ;

    public FCMFlutterService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Both fields are rebuilt for each message so that updateAlertState and handlePushData can
        // use them; the cast throws ClassCastException if the Application is not a DaoMasterOrm.
        preferences = new PreferencesManager(getApplicationContext());
        daoSession = ((DaoMasterOrm) getApplication()).getDaoSession();
        Log.d(TAG, "From: " + remoteMessage.c());
        // Messages with an empty data map skip parsing, saving and reporting.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());
            try {

                // handlePushData needs a nested "data" object in this JSON, so a payload without
                // that key fails there with a JSONException that it catches itself.
                JSONObject json = new JSONObject(remoteMessage.getData().toString());
                handlePushData(json);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }


    }

    public static String getTag() {
        return TAG;
    }

    @Override
    public void q(String token) {
        Log.d(TAG, "Refreshed token");
    }


    /**
     * Returns true only when the list from the query builder is non-null and has at least one
     * entry.
     */
    public Boolean isMessageStored(Long idMensaje, MensajeDao mensajeDao) {

        QueryBuilder<Mensaje> queryBuilder = mensajeDao.queryBuilder();
        queryBuilder.where(MensajeDao.Properties.IdMensaje.a(idMensaje));

        List<Mensaje> lst = queryBuilder.h();
        if (lst != null && lst.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void handlePushData(JSONObject json) {

        Log.d(TAG, "push json: " + json.toString());


        intent = new Intent(getApplicationContext(), MainActivity.class);


        try {
            MensajeDao mensajeDao = daoSession.getMensajeDao();

            JSONObject data = json.getJSONObject("data");
            // A missing key throws JSONException, and a non-numeric "id" makes the Long
            // constructor throw NumberFormatException, which the general catch logs; in both cases
            // nothing is saved or shown.
            Mensaje mensaje = new Mensaje(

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

            //TODO VALIDAR que el nro telefono no es nulo o vacío
            updateAlertState(mensaje.getIdMensaje().toString());


            // The receipt report above is sent before this check, so a repeated id is reported
            // again but not saved or displayed again.
            if (!isMessageStored(mensaje.getIdMensaje(), mensajeDao)) {
                mensajeDao.m(mensaje);

                boolean isAppInBackground = NotificationHelper.isAppInBackground(getApplicationContext());

                // app is in foreground, broadcast the message; otherwise show it in the notification tray
                if (!isAppInBackground) {
                    Gson gson = new Gson();
                    // A foreground receiver must register for the "pushNotification" action and
                    // read the Gson JSON from the "messageJson" extra.
                    Intent pushNotification = new Intent("pushNotification");
                    pushNotification.putExtra("messageJson", gson.toJson(mensaje));
                    LocalBroadcastManager.getInstance(this).d(pushNotification);
                    new NotificationHelper(getApplicationContext()).notifyInForeground();
                } else {
                    showNotification(mensaje);
                }
            }


        } catch (JSONException e) {
            Log.e(TAG, "Json Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

    }

    /**
     * Relies on handlePushData having set the intent field first; if it is null, setFlags throws.
     */
    public final void showNotification(Mensaje mensaje) {
        notificationHelper = new NotificationHelper(getApplicationContext());

        Intent intent1 = intent;
        Gson gson = new Gson();
        // NEW_TASK with CLEAR_TASK opens MainActivity in a fresh task, and the "clickNotification"
        // extra carries the message as Gson JSON.
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent1.putExtra("clickNotification", gson.toJson(mensaje));
        notificationHelper.showNotification(intent1, mensaje);
    }

    //e llamada cuando se recibe una alerta por fcm
    public final void updateAlertState(String idAlert) {
        Retrofit retrofit = null;
        String pais = preferences.getString("pais");
        // Only "pe" picks the Peruvian client; any other stored value, such as "co", falls back to
        // "ec".
        if (pais.equals("pe")) {
            retrofit = ApiClient.getClient("pe");
        } else {
            retrofit = ApiClient.getClient("ec");
        }
        ApiService service = retrofit.create(ApiService.class);
        // Create a map with all parameters sent
        Map<String, String> params = new HashMap<>();
        params.put("idAlert", idAlert);
        // The phone number saved under "celular" is sent as "min" together with the alert id.
        params.put("min", preferences.getString("celular"));
        params.put("app", "6");

        // Report that the alert was received
        Call<AlertResponse> callAlertRead = service.receivedAlertFCM(params);

        // Handle response
        callAlertRead.enqueue(new Callback<AlertResponse>() {
            // Logs only when both the body and its error flag are non-null, so an HTTP error with
            // no body leaves no log; a false flag means the state was updated.
            @Override
            public void onResponse(Call<AlertResponse> call, Response<AlertResponse> response) {

                if (response.body() != null && response.body().getError() != null) {
                    if (!response.body().getError())
                        Log.i(TAG, "Se actualizó el estado de la alerta con id:" + idAlert);
                    else
                        Log.i(TAG, "No se ha podido actualizar el estado de la alerta");
                }

            }

            @Override
            public void onFailure(Call<AlertResponse> call, Throwable t) {
                // Network or conversion failures are only logged, and the call is not retried.
                Log.e(TAG, "ERROR " + "requestUpdateStateAlert:" + t.toString());
            }

        });
    }
}
