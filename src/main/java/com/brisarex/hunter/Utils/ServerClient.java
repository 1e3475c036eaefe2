package com.brisarex.hunter.Utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.brisarex.hunter.DaoMasterOrm;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import network.ApiService;
import network.ServiceFactory;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import data.ActionResponse;
import model.AlertState;
import storage.DaoSession;
import storage.KeyValueStore;
import model.PushMessage;
import data.TimeResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each request method below returns nothing and reports its outcome only through the log.
 * syncServerTime is the exception: it also stores the parsed time under TimeWeb.
 */
public class ServerClient {
    private KeyValueStore prefs;
    private DaoSession session;
    private Context context;

    public ServerClient(Context context){
        prefs = new KeyValueStore(context);
        // The context passed in must be a DaoMasterOrm instance, or this cast throws
        // ClassCastException.
        session = ((DaoMasterOrm) context).getDaoSession();
        this.context = context;
    }

    /**
     * Uppercases the first letter at the start and the first letter after each whitespace. Other
     * letters keep their case, and null or empty input comes back unchanged. Non-letters do not
     * clear the flag, so "1plus one" becomes "1Plus One".
     */
    private static String capitalizeWords(String str)
    {
        if (TextUtils.isEmpty(str)) return str;

        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }

        return phrase;
    }

    /**
     * Splits on '&' and decodes each side as UTF-8, so "a=1&b=x%20y" gives {a=1, b=x y}. Every
     * pair must contain '='. A repeated key keeps its first position but takes the last value.
     */
    public static Map<String, String> parseQuery(String s) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            int idx = pair.indexOf("=");
            map.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return map;
    }
    /**
     * Reads a JSON object, such as a deep link's decrypted data, as a map of its values as text.
     */
    public static Map<String, String> jsonToMap(String json) {
        return new Gson().fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
    }

    /**
     * Removes the user's profile that saveDataUser stored.
     */
    public void clearUserData(Context context) {
        KeyValueStore store = new KeyValueStore(context);
        for (String key : new String[] {"userHunter", "passHunter", "numeroCelular", "idDispositivo",
                "mac", "imei", "versionOs", "modeloDispositivo", "ip"}) {
            store.remove(key);
        }
    }

    /**
     * The deeplink path is read only when the URL has no query at all.
     */
    public static Map<String, String> parseUrl(URL url) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<>();
        String query = url.getQuery();
        if (query != null){
            for (String pair : query.split("&")) {
                int idx = pair.indexOf("=");
                map.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
        }else {
            // A path ending in "/deeplink/open/42" yields action=open and data=42. These values
            // are not URL-decoded, segments past the second are ignored, and a single segment
            // leaves the map empty.
            if (url.toString().contains("/deeplink/")) {
                String[] pathEntries = url.toString().split("/deeplink/");
                String[] pathParams = pathEntries[1].split("/");
                if (pathParams.length > 1) {
                    map.put("data", pathParams[1]);
                    map.put("action", pathParams[0]);
                }
            }
        }
        return map;
    }

    public void updateUserInfo(Context context){
        ApiService apiService = ServiceFactory.getClient(context).create(ApiService.class);
        Map<String,String> parameters = new HashMap<>();
        parameters.put("usuario", prefs.getString("userHunter"));
        parameters.put("clave", prefs.getString("passHunter"));
        parameters.put("app","6");
        parameters.put("idDispositivo",prefs.getString("idDispositivo"));
        parameters.put("version","2.0.0.5");
        parameters.put("plataforma","ANDROID");
        parameters.put("pushID", getPrefs().getString("FCMPushID"));
        parameters.put("versionOs",prefs.getString("versionOs"));
        parameters.put("modeloDispositivo",prefs.getString("modeloDispositivo")+"(N)");
        parameters.put("numeroCelular",prefs.getString("numeroCelular"));
        parameters.put("mac",prefs.getString("mac"));
        parameters.put("imei",prefs.getString("imei"));
        parameters.put("geoX",prefs.getFloat("GeoX")+"");
        parameters.put("geoY",prefs.getFloat("GeoY")+"");
        parameters.put("ip",prefs.getString("ip"));

        apiService.requestUpdateUserInfo(parameters).enqueue(new Callback<ActionResponse>() {
            @Override
            public void onResponse(Call<ActionResponse> call, Response<ActionResponse> response) {

                // Only a non-null response.body() with a non-null getError() is logged: false as
                // success, true as failure.
                if (response.body() != null && response.body().getError() != null) {
                    if(!response.body().getError()){
                        Log.i("actualizarInfoUsuario", "Se actualizó info de usuario :: "+prefs.getFloat("GeoX")+" :: "+prefs.getFloat("GeoY"));
                    }else {
                        Log.i("actualizarInfoUsuario", "No se ha podido actualizar la info de usuario");
                    }
                }
            }

            @Override
            public void onFailure(Call<ActionResponse> call, Throwable t) {
                Log.e("actualizarInfoUsuario", "ERROR actualizarInfoUsuario:"+t.toString());
            }
        });
    }

    public void confirmPingReception(){
        ApiService apiService = ServiceFactory.getClient(context).create(ApiService.class);
        Map<String,String> parameters = new HashMap<>();
        parameters.put("usuario",prefs.getString("userHunter"));
        parameters.put("clave",prefs.getString("passHunter"));
        parameters.put("app","6");
        parameters.put("idDispositivo",prefs.getString("idDispositivo"));
        parameters.put("version","2.0.0.5");
        parameters.put("plataforma","ANDROID");
        parameters.put("pushID",prefs.getString("FCMPushID"));
        parameters.put("versionOs",getOsVersion());
        parameters.put("modeloDispositivo",getDeviceModel());
        parameters.put("numeroCelular",prefs.getString("numeroCelular"));
        parameters.put("geoX",prefs.getString("GeoX"));
        parameters.put("geoY",prefs.getString("GeoY"));
        parameters.put("mac",prefs.getString("mac"));
        parameters.put("imei",prefs.getString("imei"));
        parameters.put("ip",prefs.getString("ip"));

        apiService.requestConfirmPing(parameters).enqueue(new Callback<ActionResponse>() {
            @Override
            public void onResponse(Call<ActionResponse> call, Response<ActionResponse> response) {

                if (response.body() != null && response.body().getError() != null) {
                    String mensaje = "Recepción de PING no validada";
                    // The message defaults to the failure text, so only an explicit false error
                    // flag is logged as validated.
                    if (!response.body().getError()){
                        mensaje = "Recepción de PING validada";
                    }
                    Log.i("confirmarRecepcionPING",mensaje);
                }
            }

            @Override
            public void onFailure(Call<ActionResponse> call, Throwable t) {
                Log.e("confirmarRecepcionPING", "ERROR confirmarRecepcionPING:"+t.toString());
            }
        });
    }

    /**
     * True when at least one stored PushMessage carries this idMensaje. A null result counts as
     * none.
     */
    public boolean hasMessage(Long idMensaje, MensajeDao mensajeDao){
        List<PushMessage> sameIdMessage = mensajeDao.queryBuilder().where(MensajeDao.Properties.IdMensaje.eq(idMensaje)).list();
        return sameIdMessage != null && sameIdMessage.size() > 0;
    }

    public String getServerUrl(Context context){
        KeyValueStore prefsUtils = new KeyValueStore(context);
        String serverUrl = "https://srv.service.example/";
        // The "pais" code is matched case-sensitively. "ec" and unlisted codes such as "CL" both
        // get the default host.
        switch (prefsUtils.getString("pais")){
            case "cl":
                serverUrl = "https://srv-cl.service.example/";
                break;
            case "co":
                serverUrl = "https://srv-co.service.example/";
                break;
            case "pe":
                serverUrl = "https://srv-pe.service.example/";
                break;
            case "ec":
                serverUrl = "https://srv.service.example/";
                break;
            default:
                break;
        }
        return serverUrl;
    }

    public DaoSession getSession() {
        return session;
    }

    public String getDeviceModel(){
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the brand. Manufacturer "google" with model "Pixel 7" gives "Google
        // Pixel 7", while a model that already starts with the manufacturer is used alone. The
        // check is case-sensitive, and in the second branch only the manufacturer is capitalized.
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    public KeyValueStore getPrefs() {
        return prefs;
    }

    public String getAlertState(String alertType){
        // The first call for a type stores state false with no block time. The stored JSON string,
        // not an AlertState, is returned either way.
        if(getPrefs().getString("stateDefaultAlert_"+alertType).equals("")){
            getPrefs().putString("stateDefaultAlert_"+alertType,"{\"state\": false,\"blockTime\": null}");
        }else {
            Gson g = new Gson();
            // blockTime is read as epoch milliseconds and compared with the device clock. A null
            // blockTime leaves the stored state as it is.
            AlertState alertState = g.fromJson(getPrefs().getString("stateDefaultAlert_"+alertType), AlertState.class);

            // Unblock the alert once its block time has passed
            if (alertState.getBlockTime() != null && new Date().getTime() > Long.valueOf(alertState.getBlockTime())) {
                getPrefs().putString("stateDefaultAlert_" + alertType, "{\"state\": true,\"blockTime\": null}");
            }
        }
        return getPrefs().getString("stateDefaultAlert_"+alertType);
    }

    public void syncServerTime(Context context){
        final ApiService apiService = ServiceFactory.getClient(context).create(ApiService.class);
        apiService.requestTime(new HashMap<>()).enqueue(new Callback<TimeResponse>() {
            @Override
            public void onResponse(Call<TimeResponse> call, Response<TimeResponse> response) {

                if (response.body() != null && response.body().getTime() != null) {
                    try {
                        // The server time is read as "yyyyMMdd HH:mm:ss" in the device's default
                        // time zone and stored as epoch milliseconds. A string that fails to parse
                        // is only logged, and the previous TimeWeb stays.
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                        Date date = format.parse(response.body().getTime());
                        getPrefs().putLong("TimeWeb", date.getTime());
                    } catch (ParseException pex) {
                        Log.e("getTime", "ERROR getTime:" + pex.toString());
                    }
                }
            }

            @Override
            public void onFailure(Call<TimeResponse> call, Throwable t) {
                Log.e("getTime", "ERROR getTime:"+t.toString());
            }
        });
    }

    public String refreshFcmToken(){
        // Get token
        if (getPrefs().getString("FCMPushID").equals("")) {
            // FCMPushID is filled only on success. After a failure it stays empty, so the next
            // call tries again.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w("FCMToken", "Fetching FCM registration token failed", task.getException());
                                return;
                            }
                            // Get new FCM token

                            String token = task.getResult();
                            getPrefs().putString("FCMPushID",token);
                        }
                    });
        }else {
            // "SignOut" is a marker rather than a token, and it is replaced only while
            // DeleteFCMPushID is true.
            if (getPrefs().getString("FCMPushID").equals("SignOut") && getPrefs().getBoolean("DeleteFCMPushID")){
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (!task.isSuccessful()) {
                                    Log.w("FCMToken", "Fetching FCM registration token failed", task.getException());
                                    return;
                                }

                                // DeleteFCMPushID is cleared only after a successful fetch, so a
                                // failed one is retried on the next call.
                                getPrefs().putBoolean("DeleteFCMPushID",false);
                                // Get new FCM token
                                String token = task.getResult();
                                getPrefs().putString("FCMPushID",token);
                            }
                        });
            }
        }
        // Returns what FCMPushID holds at this point. It includes the callback's token only if
        // that callback has already run, so it can still be empty or "SignOut".
        return getPrefs().getString("FCMPushID");
    }

    public String getOsVersion(){
        //Get the OS version
        return Build.VERSION.RELEASE;
    }

    /**
     * Defaults to true. It turns false only when a process at IMPORTANCE_FOREGROUND lists this
     * app's package, so lower importances such as IMPORTANCE_VISIBLE count as background.
     */
    public boolean isAppInBackground() {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        isInBackground = false;
                    }
                }
            }
        }

        return isInBackground;
    }

    /**
     * Null and the empty string both count as absent.
     */
    public boolean hasPref(String prefName){
        return prefs.getString(prefName) != null && !prefs.getString(prefName).equals("");
    }

    /**
     * idAlert is final because the callback below logs it. numeroCelular is sent under the key
     * "min".
     */
    public void updateAlertState(final String idAlert){
        ApiService apiService = ServiceFactory.getClient(context).create(ApiService.class);
        Map<String,String> parameters = new HashMap<>();
        parameters.put("idAlert",idAlert);
        parameters.put("min",prefs.getString("numeroCelular"));
        parameters.put("app","6");
        parameters.put("usuario",prefs.getString("userHunter"));
        parameters.put("idDispositivo",prefs.getString("idDispositivo"));
        parameters.put("mac",prefs.getString("mac"));
        parameters.put("imei",prefs.getString("imei"));
        parameters.put("geoX",prefs.getFloat("GeoX")+"");
        parameters.put("geoY",prefs.getString("GeoY"));
        parameters.put("ip",prefs.getString("ip"));

        apiService.requestUpdateAlertState(parameters).enqueue(new Callback<ActionResponse>() {
            @Override
            public void onResponse(Call<ActionResponse> call, Response<ActionResponse> response) {

                if (response.body() != null && response.body().getError() != null) {
                    if(!response.body().getError()){
                        Log.i("requestUpdateStateAlert", "Se actualizó el estado de la alerta con id:"+idAlert);
                    }else {
                        Log.i("requestUpdateStateAlert", "No se ha podido actualizar el estado de la alerta");
                    }
                }
            }

            @Override
            public void onFailure(Call<ActionResponse> call, Throwable t) {
                Log.e("requestUpdateStateAlert", "ERROR requestUpdateStateAlert:"+t.toString());
            }
        });

    }
}
