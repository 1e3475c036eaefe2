/*
 * Once started as a foreground service with its own notification, it asks every enabled location
 * provider for updates and writes each new fix to the preferences as text. Updates are requested
 * once per service instance and removed when the service is destroyed; start commands after the
 * first only post the notification again.
 */
package service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import com.jallaza.hunter.R;

import storage.KeyValueStore;

/**
 * Runs in the foreground while the app is used and keeps the device's position in the preferences
 * GeoX (latitude) and GeoY (longitude), which the backend calls and the secure-parking rule read.
 */
public class BackgroundService extends Service implements LocationListener {
    private static final int NOTIFICATION_ID = 1;
    private LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Its own channel: the alerts' channel is created by NotificationHelper, with its sound.
        String channelId = getString(R.string.default_notification_channel_id) + "_service";
        // Creating a channel whose id already exists leaves its importance unchanged, so repeating
        // this on each start command keeps the first settings.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(
                new NotificationChannel(channelId, "HUNTER", NotificationManager.IMPORTANCE_DEFAULT));
        // Posting the notification first keeps it independent of the location setup below, which
        // may throw.
        startForeground(NOTIFICATION_ID, new Notification.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_logo_notificacion)
                .setContentTitle("Hunter")
                .build());
        // The null check keeps repeated start commands from registering this listener a second
        // time.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                // Only providers enabled at this moment are asked; one switched on later is not.
                // Updates come at most every 60,000 ms and only after 10 m of movement.
                for (String provider : locationManager.getProviders(true)) {
                    locationManager.requestLocationUpdates(provider, 60000, 10, this);
                }
            } catch (SecurityException e) {
                Log.w("BackgroundService", "No location permission: " + e.getMessage());
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        KeyValueStore prefs = new KeyValueStore(this);
        // Stored as the text of the double, such as "-12.0", which is also the form the
        // secure-parking tests write directly.
        prefs.putString("GeoX", String.valueOf(location.getLatitude()));
        prefs.putString("GeoY", String.valueOf(location.getLongitude()));
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
