/*
 * Handles broadcasts from notification buttons. An action exactly equal to CONFIGURATION opens the
 * named package's launch activity with a Configuracion extra. Actions containing OPCION, and all
 * other actions, are only logged.
 */
package notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ConfigurationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if(!action.contains("OPCION")){
            if(action.equals("CONFIGURATION")) {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.sokaris.track");
                // getLaunchIntentForPackage returns null when that package is not installed or has
                // no launcher activity, and in that case nothing starts.
                if (launchIntent != null) {
                    launchIntent.putExtra("Configuracion", "ACTIVE");
                    context.startActivity(launchIntent);
                }
            }
        }
        Log.v("shuffTest", action);
    }
}
