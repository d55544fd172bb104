package dc.gpstracker.cachers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the server session token in a preferences file of its own, apart from app_shared_prefs.
 */
public class SessionCacher
{
    private SharedPreferences sharedPreferences;

    public SessionCacher(Context context)
    {
        sharedPreferences = context.getSharedPreferences("session_cache", Context.MODE_PRIVATE);
    }

    /**
     * Saving "" clears the session.
     */
    public void saveSession(String session)
    {
        sharedPreferences.edit().putString("session", session).apply();
    }

    /**
     * Returns "" when no session is stored.
     */
    public String getSession()
    {
        return sharedPreferences.getString("session", "");
    }
}
