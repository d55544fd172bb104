/*
 * Implements the licensing library's Policy for an Activity. processServerResponse saves the raw
 * response data and its query-style extras through LicenseCacher and remembers the response code.
 * allowAccess decides from that code alone, reading the license back from the cache to update a
 * retry counter in SharedAppPreferences.
 */
package dc.gpstracker.policy;

import android.app.Activity;

import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ResponseData;

import dc.gpstracker.cachers.LicenseCacher;
import dc.gpstracker.items.LicenseInfo;
import dc.gpstracker.utils.Print;
import dc.gpstracker.utils.SharedAppPreferences;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class AppPolicy implements Policy {

    /**
     * Holds the code from the last processServerResponse. The initial value differs from 16756, so
     * access is refused until a response arrives.
     */
    private int mLastResponse = 28952;
    private Activity activity;

    public AppPolicy(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void processServerResponse(int response, ResponseData rawData) {
        if (rawData != null) {
            LicenseInfo licenseInfo = new LicenseInfo();
            licenseInfo.setSignature(rawData.signature);
            licenseInfo.setTimestamp(rawData.timestamp);
            licenseInfo.setSignedData(rawData.signedData);
            licenseInfo.setUserId(rawData.userId);
            licenseInfo.setServerResponse(rawData.responseCode);

            Map<String,String> extras = new HashMap<>();
            try {
                // The "?" prefix lets URI parsing treat extra as a query, e.g. "a=1&b=2" becomes
                // {a=1, b=2}. A syntax error is logged and leaves the map empty.
                List<NameValuePair> extraList = URLEncodedUtils.parse(new URI("?"+rawData.extra), "UTF-8");

                for(NameValuePair item : extraList){
                    extras.put(item.getName(),item.getValue());
                }

            } catch (URISyntaxException e) {
                Print.error("Invalid syntax error while decoding extras data from server.");
            }
            licenseInfo.setExtras(extras);
            new LicenseCacher(activity).saveLicense(licenseInfo);
        }


        // Recorded even when rawData is null, in which case the cache keeps its previous license.
        mLastResponse = response;
    }

    @Override
    public boolean allowAccess() {

        boolean allow = false;

        LicenseInfo licenseInfo = new LicenseCacher(activity).getLicense();
        int gr;
        // A GR value that is not a number makes parseInt throw NumberFormatException.
        if(licenseInfo.getExtras().containsKey("GR")){
            gr = Integer.parseInt(licenseInfo.getExtras().get("GR"));
        }
        else{
            gr = 0;
        }

        SharedAppPreferences sharedAppPreferences = new SharedAppPreferences(activity);

        // A nonzero GR adds one to the counter under that key. With GR 0, a 16756 response resets
        // it to 0, and any other case leaves it unchanged.
        if(gr != 0){
            sharedAppPreferences.putInt("bGljZW5zZV9yZXRyeV9jb3VudA==", sharedAppPreferences.getInt("bGljZW5zZV9yZXRyeV9jb3VudA==") + 1);
        }
        else{
            if (mLastResponse == 16756) {
                sharedAppPreferences.putInt("bGljZW5zZV9yZXRyeV9jb3VudA==", 0);
            }
        }


        // The result depends only on the last response code. GR affects the counter, not the
        // decision.
        if (mLastResponse == 16756) {
            allow = true;
        }

        return allow;
    }
}
