package dc.gpstracker.cachers;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import dc.gpstracker.items.LicenseInfo;

/**
 * Keeps the last licence check result, as LicenseInfo JSON, in a preferences file of its own.
 */
public class LicenseCacher
{
    private SharedPreferences sharedPreferences;

    public LicenseCacher(Context context)
    {
        sharedPreferences = context.getSharedPreferences("license_cache", Context.MODE_PRIVATE);
    }

    public void saveLicense(LicenseInfo licenseInfo)
    {
        sharedPreferences.edit().putString("license", licenseInfo.toJson()).apply();
    }

    /**
     * Never returns null: nothing stored, or text that is not JSON, gives a new empty LicenseInfo.
     */
    public LicenseInfo getLicense()
    {
        LicenseInfo licenseInfo = new LicenseInfo();
        try
        {
            licenseInfo.fromJson(new JSONObject(sharedPreferences.getString("license", "")));
        }
        catch(JSONException e)
        {
        }
        return licenseInfo;
    }
}
