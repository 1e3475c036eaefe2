/*
 * Turns a PushMessage either into a system notification or into an in-app local broadcast.
 * showClickNotification builds an intent that reopens MainActivity with the message as JSON and
 * passes it to showNotification. showNotification skips messages with empty text, downloads the
 * optional image and hands off to buildNotification. buildNotification sets up the channel;
 * chooses the style, icon, sound and priority from the message type and subtype; adds option
 * buttons for ACCION messages; posts under the message id; and for SECUREPARKING plays an alert at
 * full volume. Download and parse failures are logged and replaced by null or zero.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import com.jallaza.hunter.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import model.PushMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper {
    /**
     * A shared Gson instance that serializes PushMessage into intent extras for both the broadcast
     * path and the notification path.
     */
    Gson serializer = new Gson();
    private Context context;
    public NotificationHelper(Context context){
        this.context = context;
    }

    /**
     * Fetches and decodes the image on the calling thread, which Android rejects on the main
     * thread. It returns null on an IOException or when the data cannot be decoded, and the caller
     * then uses the text style.
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL urlBitmap = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlBitmap
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Maps the message type and subtype to a large-icon resource and falls back to the logo when
     * either is null or has no match. For the INFORMATIVA type, only PICOPLACA has its own icon.
     * Any other type uses the full subtype table; for example, type SECUREPARKING with subtype
     * PANIC gives the panic icon.
     */
    private int getIconResource(String eventRule, String eventCode){
        int icon=R.mipmap.logoicon;

        if (eventRule!=null&&eventCode!=null){

            switch (eventRule) {
                case "INFORMATIVA":
                    switch (eventCode){
                        case "PICOPLACA":
                            icon =R.mipmap.picoplaca;
                            break;
                        default: break;
                    }
                    break;
                default: switch (eventCode){
                    case "BATTERY":
                        icon =R.mipmap.battery;
                        break;
                    case "BATTERYCONNECT":
                        icon =R.mipmap.batteryconnect;
                        break;
                    case "BATTERYDISCONNECT":
                        icon =R.mipmap.batterydisconnect;
                        break;
                    case "BATTERYINFULL":
                        icon =R.mipmap.batteryinfull;
                        break;
                    case "BATTERYINLOW":
                        icon =R.mipmap.batteryinlow;
                        break;
                    case "CARHOOD":
                        icon =R.mipmap.carhood;
                        break;
                    case "IGNITIONOFF":
                        icon =R.mipmap.ignitionoff;
                        break;
                    case "IGNITIONON":
                        icon =R.mipmap.ignitionon;
                        break;
                    case "LOCKCAR":
                        icon =R.mipmap.lockcar;
                        break;
                    case "LOSTGPS":
                        icon =R.mipmap.lostgps;
                        break;
                    case "PANIC":
                        icon =R.mipmap.panic;
                        break;
                    case "PICOPLACA":
                        icon =R.mipmap.picoplaca;
                        break;
                    case "REPORTPOINT":
                        icon =R.mipmap.reportpoint;
                        break;
                    case "SECUREPARKING":
                        icon =R.mipmap.secureparking;
                        break;
                    case "SPEEDING":
                        icon =R.mipmap.speeding;
                        break;
                    case "STOP":
                        icon =R.mipmap.stop;
                        break;
                    case "TOW":
                        icon =R.mipmap.tow;
                        break;
                    case "UNLOCKCAR":
                        icon =R.mipmap.unlockcar;
                        break;
                    default: break;
                }
                    break;

            }
        }

        return  icon;
    }

    private static int getLogoNotificationIcon() {
        return R.mipmap.ic_logo_notificacion;
    }

    /**
     * Parses a yyyy-MM-dd HH:mm:ss string as local time in the device's default zone and returns
     * epoch milliseconds. A parse failure returns 0, which setWhen shows as the epoch start.
     */
    public static long parseTimestamp(String sDate) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
        Date date = f.parse(sDate);
        return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Builds an android.resource URI from the package name and the numeric resource id. It picks
     * the secure-parking sound when special is true and the general alert otherwise.
     */
    private Uri getSoundUri(Boolean special){
        int soundResId;
        if(special)
            soundResId = R.raw.secure_parking_alert;
        else
            soundResId = R.raw.alert;

        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE  + "://" + context.getPackageName() + "/" + soundResId);
    }

    /**
     * Returns early when the message text is null or empty, so nothing is posted. The image URL is
     * skipped when it is null, empty or the literal text null.
     */
    private void showNotification(PushMessage pushMessage, Intent intent){
        String profileImageUrl = pushMessage.getImage();

        if(TextUtils.isEmpty(pushMessage.getMessage())){
            return;
        }

        Bitmap bitmap = null;

        if (profileImageUrl != null && !profileImageUrl.equals("null") && !profileImageUrl.equals(""))
        bitmap = downloadBitmap(profileImageUrl);

        buildNotification(bitmap , pushMessage, intent);

    }

    /**
     * Sets the music stream back to the given level; flags 0 means no volume UI is shown.
     */
    private void restoreVolume(int volume, AudioManager audioManager) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * Raises the music stream to its maximum and plays the secure-parking sound. The earlier level
     * is read first, and the completion listener restores it and releases the player, so the
     * volume stays at maximum until playback ends.
     */
    private void playAlertSound() {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        Uri soundUri = getSoundUri(true);
        MediaPlayer mediaPlayer = MediaPlayer.create(context.getApplicationContext(), soundUri);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                restoreVolume(volume, audioManager);
                mp.release();
            }
        });
        mediaPlayer.start();
    }

    private void buildNotification(Bitmap bitmap, PushMessage pushMessage, Intent intent){
        int resourceId= getIconResource(pushMessage.getType(), pushMessage.getSubtype());
        // SECUREPARKING drives several settings together: its own channel of maximum importance, builder
        // priority max instead of default, the sound chosen by getSoundUri, and the alert played after
        // notify.
        boolean secureParking = pushMessage.getType().equals("SECUREPARKING");

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntentWithParentStack(intent);
        // The message id is used as the request code, so each id gets its own PendingIntent. With
        // FLAG_UPDATE_CURRENT, a repeated id reuses the existing PendingIntent and replaces its
        // extras with this message's JSON.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                pushMessage.getId().intValue(),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Secure-parking messages get their own channel id because a channel's importance and
        // sound cannot be changed once it has been created; the suffix keeps the two sets of
        // settings apart.
        String channelId = context.getString(R.string.default_notification_channel_id) + (secureParking ? "_secureparking" : "");
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);

        int importance = secureParking ? NotificationManager.IMPORTANCE_MAX : NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, "HUNTER", importance);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        notificationChannel.setSound(getSoundUri(secureParking), audioAttributes);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        // Runs on every notification. A channel that already exists keeps its original sound and
        // importance, and only its name can change.
        notificationManager.createNotificationChannel(notificationChannel);


        // With an image, the expanded view shows the picture, the title and a summary stripped of
        // HTML. The summary is the message text for MULTIMEDIA and the subtitle otherwise. Without
        // an image, the full message text appears under a bold title.
        if (bitmap != null) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.setBigContentTitle(pushMessage.getTitle());
            if (pushMessage.getType().equals("MULTIMEDIA"))
                bigPictureStyle.setSummaryText(Html.fromHtml(pushMessage.getMessage()).toString());
            else
                bigPictureStyle.setSummaryText(Html.fromHtml(pushMessage.getSubtitle()).toString());
            bigPictureStyle.bigPicture(bitmap);
            mBuilder.setStyle(bigPictureStyle);
        } else {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(pushMessage.getMessage());
            bigTextStyle.setBigContentTitle(Html.fromHtml("<b>" + pushMessage.getTitle() + "</b>"));
            mBuilder.setStyle(bigTextStyle);
        }

        // Builder priority and sound take effect only on systems without notification channels; on
        // newer systems, the channel's settings decide.
        int importanceLevel = secureParking ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_DEFAULT;

        mBuilder.setAutoCancel(true)
                .setContentTitle(pushMessage.getTitle())
                .setContentIntent(resultPendingIntent)
                .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                .setSound(getSoundUri(secureParking))
                .setPriority(importanceLevel)
                .setWhen(parseTimestamp(pushMessage.getTimestamp()))
                .setSmallIcon(NotificationHelper.getLogoNotificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resourceId))
                .setTicker(pushMessage.getTitle());
        // For the ACCION subtype, the subtitle holds JSON under Multimedia.Opciones. Each entry's
        // opcion text becomes an action button that broadcasts OPCION followed by its index and
        // _ACTION to ConfigurationReceiver. Malformed JSON is logged, and any buttons added before
        // the error remain.
        if (pushMessage.getSubtype().equals("ACCION")) {
            String jsonMsg = pushMessage.getSubtitle();
            Intent buttonIntent = new Intent(context, ConfigurationReceiver.class);

            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(jsonMsg);
                JSONObject multimedia = jsonObj.getJSONObject("Multimedia");
                JSONArray listaOpciones = multimedia.getJSONArray("Opciones");

                for (int i = 0; i < listaOpciones.length(); i++) {
                    // The same Intent is reused for every option, but the action differs by index
                    // (OPCION0_ACTION, OPCION1_ACTION, and so on). Because the action differs,
                    // each button gets a distinct PendingIntent even though all of them use
                    // request code 0.
                    buttonIntent.setAction("OPCION" + i + "_ACTION");
                    PendingIntent btPendingIntent =
                            PendingIntent.getBroadcast(context, 0, buttonIntent, 0);

                    JSONObject opcion = listaOpciones.getJSONObject(i);
                    String valorOp = opcion.getString("opcion");

                    mBuilder.addAction(R.mipmap.ic_logo_notificacion, valorOp, btPendingIntent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mBuilder.setContentIntent(resultPendingIntent);
        // Posting with the message id replaces any notification already shown with the same id.
        notificationManager.notify(pushMessage.getId().intValue(), mBuilder.build());

        // The alert plays after the notification is posted, in addition to the channel's own
        // sound.
        if(pushMessage.getType().equals("SECUREPARKING"))
            playAlertSound();

    }

    /**
     * Sends the message as JSON under messageJson in a pushNotification broadcast. Only receivers
     * registered in this process through LocalBroadcastManager get it, and no notification is
     * shown.
     */
    public void broadcastMessage(PushMessage pushMessage){
        Intent intent = new Intent("pushNotification");
        intent.putExtra("messageJson", serializer.toJson(pushMessage));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The new-task and clear-task flags make a tap start MainActivity in a fresh task, with the
     * message JSON carried in the clickNotification extra.
     */
    public void showClickNotification(PushMessage pushMessage){
        Intent resultIntent = new Intent(context, com.brisarex.hunter.MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        resultIntent.putExtra("clickNotification", serializer.toJson(pushMessage));
        showNotification(pushMessage, resultIntent);
    }
}
