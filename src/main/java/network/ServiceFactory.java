/*
 * Returns a new Retrofit on every call, with Gson converting the replies.
 */
package network;

import android.content.Context;

import com.brisarex.hunter.Utils.ServerClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client of the backend that ServerClient.getServerUrl picks by country. The
 * system property "hunter.server.url", when set, points it at another server instead.
 */
public class ServiceFactory {
    public static Retrofit getClient(Context context) {
        // Read on every call, so changing the property between requests redirects the next one;
        // Retrofit requires the URL to end in a slash.
        String serverUrl = System.getProperty("hunter.server.url");
        if (serverUrl == null) {
            serverUrl = new ServerClient(context.getApplicationContext()).getServerUrl(context);
        }
        return new Retrofit.Builder()
                .baseUrl(serverUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
