package dc.gpstracker.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Wrapper over the "app_shared_prefs" file, the same file that ServiceLoginProcessor writes aid
 * and did to.
 */
public class SharedAppPreferences
{
    private SharedPreferences sharedPreferences;

    public SharedAppPreferences(Context context)
    {
        this.sharedPreferences = context.getSharedPreferences("app_shared_prefs",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns a saved {@link String} value, or an empty string if the name is null or nothing is saved
     *
     * @return value The saved value
     */
    public String getString(String name)
    {
        String value = "";

        if(name != null)
        {
            value = sharedPreferences.getString(name, "");
        }

        return value;
    }

    /**
     * Returns a saved {@link String} value or the default value; an empty string if the default is null
     *
     * @return value The saved value
     */
    public String getString(String name, String defValue)
    {
        String value = defValue;

        // A null name with a non-null default returns the default unchanged, without reading
        // storage.
        if(name != null && defValue != null)
        {
            value = sharedPreferences.getString(name, defValue);
        }
        else
        {
            if(defValue == null)
            {
                value = "";
            }
        }

        return value;
    }

    /**
     * Returns A saved int value if is not existed then it returns 0
     */
    public int getInt(String name)
    {
        int value = 0;

        if(name != null)
        {
            value = sharedPreferences.getInt(name, 0);
        }

        return value;
    }

    /**
     * Returns A saved int value if is not existed then it returns the default value, or 0 if the name is null
     */
    public int getInt(String name, int defValue)
    {
        // A null name returns 0, not defValue.
        int value = 0;

        if(name != null)
        {
            value = sharedPreferences.getInt(name, defValue);
        }

        return value;
    }

    /**
     * Saves int value
     */
    public void putInt(String name, int value)
    {
        // apply writes asynchronously, so a read from another process right after may still see
        // the old value.
        sharedPreferences.edit()
                         .putInt(name, value)
                         .apply();
    }

    /**
     * Encodes a string using Base64
     *
     * @param text text to encode
     */
    private String encodeString(String text)
    {
        String data = "";
        try
        {
            // Uses the platform default charset, and Base64.DEFAULT adds line breaks to long
            // output.
            data = new String(Base64.encode(text.getBytes(), Base64.DEFAULT));
        }
        catch(UnsupportedOperationException e)
        {
            Print.error("UnsupportedOperationException SAP");
        }

        return data;
    }

    /**
     * Decodes a string using Base64
     *
     * @param text Text to decode
     */
    private String decodeString(String text)
    {
        String data = "";
        try
        {
            // Malformed input is logged and gives an empty string instead of throwing.
            data = new String(Base64.decode(text, Base64.DEFAULT));
        }
        catch(IllegalArgumentException e)
        {
            Print.error("IllegalArgumentException SAP");
        }
        catch(UnsupportedOperationException e)
        {
            Print.error("UnsupportedOperationException SAP");
        }

        return data;
    }
}
