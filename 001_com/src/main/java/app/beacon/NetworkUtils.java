package app.beacon;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network reachability as the operation queues and the SDK status ask for it.
 */
public class NetworkUtils {

    /**
     * True when a network connection is connected or connecting; a null context gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network. Needs the ACCESS_NETWORK_STATE permission.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A connecting network counts too, so a first request may still fail.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
