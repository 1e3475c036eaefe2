package notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ConfigurationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Option button actions (OPCION<i>_ACTION) are only logged. Only CONFIGURATION opens the
        // other package's launch activity with Configuracion set to ACTIVE.
        if(!action.contains("OPCION")){
            if(action.equals("CONFIGURATION")) {
                Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage("com.sokaris.track");
                if (LaunchIntent != null) {
                    LaunchIntent.putExtra("Configuracion", "ACTIVE");
                    context.startActivity(LaunchIntent);
                }
            }
        }
        Log.v("shuffTest", action);
    }
}
