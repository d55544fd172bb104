package dc.gpstracker.utils;

import android.content.Context;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONArray;

/**
 * Turns the server's error codes into user messages.
 */
public class ErrorReporter
{
    /**
     * Shows, one per line in a single toast, the message of each code that the map knows. A null
     * or empty array, or only unknown codes, show nothing.
     */
    public void showErrors(Context context, JSONArray errors, Map<String, String> messages)
    {
        if (errors == null)
        {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < errors.length(); i++)
        {
            String message = messages.get(errors.optString(i));
            if (message != null)
            {
                text.append(text.length() > 0 ? "\n" : "").append(message);
            }
        }
        if (text.length() > 0)
        {
            Toast.makeText(context, text.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
