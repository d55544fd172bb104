/*
 * Runs the same Play licensing check as the activity version, but without any UI, which suits a
 * Context such as a service. checkLicensing builds a LicenseChecker with ServicePolicy and the
 * embedded key. The inner callback reports either onAppLicensed or onLicenseFail with a code to
 * the listener. The outcomes are the same as in the activity version, but each one becomes a
 * numeric code instead of a dialog.
 */
package dc.gpstracker.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import dc.gpstracker.cachers.LicenseCacher;
import dc.gpstracker.items.LicenseInfo;
import dc.gpstracker.policy.ServicePolicy;

/**
 * This class is responsible for service licensing
 * 
 *
 */

public class ServiceLicensingUtility {
    private Context context;
    private long nonceImei;
    /**
     * May stay null, in which case every outcome is silently dropped.
     */
    private LicenseUtilityResponseListener licenseUtilityResponseListener;
    
    /**
     * The listener is called directly on whatever thread the checker uses for this callback,
     * without posting to another thread.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback{
        @Override
        public void allow(int reason) {
            // Access is allowed but a cached response other than 0 is reported as failure code 1.
            if(new LicenseCacher(context).getLicense().getServerResponse() == 0){
                if(licenseUtilityResponseListener != null){
                    licenseUtilityResponseListener.onAppLicensed();
                }
            }else{
                licenseError(1);
            }
        }

        @Override
        public void dontAllow(int reason) {
            LicenseInfo licenseInfo = new LicenseCacher(context).getLicense();
            // Failure codes: 2 when the retry conditions hold, 3 for this reason code when they do
            // not, and 4 for any other reason.
            if (reason == 8327) {
                int gr;
                if(licenseInfo.getExtras().containsKey("GR")){
                    gr = Integer.parseInt((String)licenseInfo.getExtras().get("GR"));
                }else{
                    gr = 0;
                }
                
                // Same retry test as the activity version: gr of 0 or at least the stored count,
                // and a cached response of 257, 4 or 0. For example, gr 0 with response 257 yields
                // code 2.
                if((gr == 0 || gr >= new SharedAppPreferences(context).getInt("bGljZW5zZV9yZXRyeV9jb3VudA==")) 
                        && (licenseInfo.getServerResponse() == 257 || licenseInfo.getServerResponse() == 4 || licenseInfo.getServerResponse() == 0)){
                    licenseError(2);
                }else{
                    licenseError(3);
                }
               
            } else  {
                licenseError(4);
            }
            // Every denial empties the cache, so a later check cannot reuse this response.
            new LicenseCacher(context).saveLicense(new LicenseInfo());
        }
        
        private void licenseError(int error){
            if(licenseUtilityResponseListener != null){
                licenseUtilityResponseListener.onLicenseFail(error);
            }
        }

        @Override
        public void applicationError(int errorCode) {
            //We will not cache errors
            new LicenseCacher(context).saveLicense(new LicenseInfo());
            // The checker's own error code is handed to onLicenseFail unchanged, next to the 1 to
            // 4 codes that the other callbacks use.
            licenseError(errorCode);
        }
        
    }
    
    
    public ServiceLicensingUtility(Context context, long nonceImei){
        this.context = context;
        this.nonceImei = nonceImei;
    }
    
    public void setLicenseUtilityResponseListener(LicenseUtilityResponseListener licenseUtilityResponseListener){
        this.licenseUtilityResponseListener = licenseUtilityResponseListener;
    }
    
    /**
     * Each call creates a new checker and callback, so calls do not share any state.
     */
    public void checkLicensing(){
        MyLicenseCheckerCallback mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        LicenseChecker mChecker = new LicenseChecker(context, new ServicePolicy(context),
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAobUklAH4bzmcL9fMKXMD81oggoUnNPOeJWEqtVZd3xIO3QcZeJf05Hu58dsA4CnlQlq/aS5soVdtwN4VfLMpBMkfxK4qEQ7HjlfkA5Q0yuh8rV/pNQILQEqDPx4FKBrUxzXkyz6ONirOaNKwKynx5sQpnPhfO0ohilwFtzcmI+bOL7d85FOOjVkLyu3meT41/gDos077NX1m+8EWSq4ieM1DaIgHg6b9+VPl8fuGIa8OmHTD4pA6HOhBc4dazUydjXm3l88QRlbkXurdjbvhwr2vziIlwRd2TEm/wX9gixQ8fz8oLQryoCF7cpxVfz/mQcHm/k7QgOuG8idr1Jd+awIDAQAB");
        mChecker.checkAccess(mLicenseCheckerCallback, nonceImei);
    }
    
    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    private boolean isConnectedToInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
