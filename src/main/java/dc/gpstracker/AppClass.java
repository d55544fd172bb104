/*
 * Holds process-wide state for the app. A Volley request queue is built lazily on first use, and
 * onCreate sets up Crashlytics and an error reporter. A beta-notice flag is mirrored from the
 * "app_shared_prefs" preferences, and MainActivity reads and sets it.
 */
package dc.gpstracker;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;

import dc.gpstracker.network.NoSSLv3SocketFactory;
import dc.gpstracker.utils.ErrorReporter;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class AppClass extends Application {

    private RequestQueue requestQueue;
    private boolean betaNoticeShowed = false;
    private ErrorReporter errorReporter;

    /**
     * Built on the first call and then shared by later callers; its HurlStack opens HTTPS
     * connections through NoSSLv3SocketFactory.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this, new HurlStack(null, new NoSSLv3SocketFactory()));
            requestQueue.start();
        }
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        errorReporter = new ErrorReporter();
        // Reads the flag from the same preference file and key that setBetaNoticeShowed writes,
        // defaulting to false when the key is absent.
        betaNoticeShowed = getSharedPreferences("app_shared_prefs", MODE_PRIVATE).getBoolean("BETA_DIALOG_SHOWED", false);
    }

    public boolean isBetaNoticeShowed() {
        return betaNoticeShowed;
    }

    public void setBetaNoticeShowed(boolean betaNoticeShowed) {
        getSharedPreferences("app_shared_prefs", MODE_PRIVATE).edit().putBoolean("BETA_DIALOG_SHOWED", true).apply();
        this.betaNoticeShowed = betaNoticeShowed;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    /**
     * Compares the id's decimal string against a fixed list rebuilt on every call; the 0 that
     * callers read when "did" is missing matches no entry.
     */
    public static boolean isDebugger(int userId) {
        List<String> debuggers = new ArrayList<>();
        debuggers.add("1");
        debuggers.add("2");
        debuggers.add("7");
        debuggers.add("6");
        debuggers.add("4");
        debuggers.add("82");
        return debuggers.contains(String.valueOf(userId));
    }
}
