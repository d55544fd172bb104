/*
 * Implements the licensing library's Policy with a plain Context rather than an Activity.
 * processServerResponse caches the raw response data and parsed extras through LicenseCacher and
 * keeps the response code. allowAccess grants access from that code and adjusts a retry counter in
 * SharedAppPreferences using the cached GR extra.
 */
package dc.gpstracker.policy;

import android.content.Context;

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

public class ServicePolicy implements Policy {

    /**
     * Last response code. It starts at a value other than 16756, so no access is granted before
     * processServerResponse runs.
     */
    private int mLastResponse = 28952;
    private Context context;

    public ServicePolicy(Context context) {
        this.context = context;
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
                // Prefixing "?" makes extra parse as a URI query, e.g. "a=1&b=2" gives {a=1, b=2}.
                // On a syntax error the map stays empty.
                List<NameValuePair> extraList = URLEncodedUtils.parse(new URI("?"+rawData.extra), "UTF-8");

                for(NameValuePair item : extraList){
                    extras.put(item.getName(),item.getValue());
                }

            } catch (URISyntaxException e) {
                Print.error("Invalid syntax error while decoding extras data from server.");
            }
            licenseInfo.setExtras(extras);
            new LicenseCacher(context).saveLicense(licenseInfo);
        }


        // Updated even when rawData is null. The previously cached license then stays in place.
        mLastResponse = response;
    }

    @Override
    public boolean allowAccess() {

        boolean allow = false;

        LicenseInfo licenseInfo = new LicenseCacher(context).getLicense();
        int gr;
        // parseInt throws NumberFormatException if GR is not numeric.
        if(licenseInfo.getExtras().containsKey("GR")){
            gr = Integer.parseInt(licenseInfo.getExtras().get("GR"));
        }
        else{
            gr = 0;
        }

        SharedAppPreferences sharedAppPreferences = new SharedAppPreferences(context);

        // GR nonzero increments the stored counter. GR zero with a 16756 response resets it to 0,
        // and otherwise it is unchanged.
        if(gr != 0){
            sharedAppPreferences.putInt("bGljZW5zZV9yZXRyeV9jb3VudA==", sharedAppPreferences.getInt("bGljZW5zZV9yZXRyeV9jb3VudA==") + 1);
        }
        else{
            if (mLastResponse == 16756) {
                sharedAppPreferences.putInt("bGljZW5zZV9yZXRyeV9jb3VudA==", 0);
            }
        }


        // Only the last response code decides the result. GR changes just the counter.
        if (mLastResponse == 16756) {
            allow = true;
        }

        return allow;
    }
}
