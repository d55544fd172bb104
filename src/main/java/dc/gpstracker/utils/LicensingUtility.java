/*
 * Runs a Play licensing check from an Activity and turns each outcome into on-screen feedback: a
 * progress dialog while the check runs, then either the listener's onAppLicensed call or a
 * blocking alert. checkLicensing builds a LicenseChecker with AppPolicy and the embedded public
 * key and hands it the inner callback. The callback's three methods dismiss the progress dialog,
 * read the LicenseInfo held by LicenseCacher, and pick an alert. All alerts share one alertDialog
 * field, so each new alert dismisses the one before it. Try again buttons call checkLicensing
 * again, which starts a fresh check with a new checker.
 */
package dc.gpstracker.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import dc.gpstracker.R;
import dc.gpstracker.cachers.LicenseCacher;
import dc.gpstracker.items.LicenseInfo;
import dc.gpstracker.policy.AppPolicy;

/**
 * Licensing utility
 * 
 *
 */
public class LicensingUtility {
    private Activity activity;
    /**
     * Passed unchanged to checkAccess on every check, including checks restarted from a Try again
     * button.
     */
    private long nonceImei;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    /**
     * May stay null; a licensed result then just dismisses the progress dialog and shows nothing
     * else.
     */
    private LicenseUtilityResponseListener licenseUtilityResponseListener;
    
    /**
     * Receives the checker's verdict and maps it to a UI response, using the cached LicenseInfo
     * rather than only the reason code it is given.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback{
        @Override
        public void allow(int reason) {
            // Dismissed first so the spinner is gone before any alert or listener call that
            // follows.
            dismissDialog();
            // A finishing activity gets no alert and no listener call, since dialogs need a live
            // window.
            if (!activity.isFinishing()) {
                // The reason argument is ignored here: a cached server response of 0 calls the
                // listener, and any other value shows the new-version alert instead.
                if(new LicenseCacher(activity).getLicense().getServerResponse() == 0){
                    if(licenseUtilityResponseListener != null){
                        
                        // Posted with runOnUiThread so the listener runs on the UI thread whatever
                        // thread the checker calls back on.
                        activity.runOnUiThread( new Runnable(){
                            public void run(){
                                licenseUtilityResponseListener.onAppLicensed();
                            }
                        });
                    }
                }else{
                    newVersionAvailable();
                }
            }
        }

        @Override
        public void dontAllow(int reason) {
            dismissDialog();
            // Returns before the cache reset at the end, so a finishing activity leaves the cached
            // license as it was.
            if (activity.isFinishing()) {
                return;
            }
            LicenseInfo licenseInfo = new LicenseCacher(activity).getLicense();
            // Only this reason code can lead to the retry alert; every other reason shows the
            // not-licensed alert with no code appended.
            if (reason == 8327) {
                int gr;
                // The GR extra is stored as a String and parsed here; when it is absent, gr is 0,
                // which the test below always counts as eligible for retry.
                if(licenseInfo.getExtras().containsKey("GR")){
                    gr = Integer.parseInt((String)licenseInfo.getExtras().get("GR"));
                }else{
                    gr = 0;
                }
                
                // Retry is offered when gr is 0 or at least the stored count, and the cached
                // response is 257, 4 or 0. For example, gr 3 with a stored count of 2 and response
                // 4 adds a Try again button, while gr 1 with a stored count of 2 shows only Close.
                if((gr == 0 || gr >= new SharedAppPreferences(activity).getInt("bGljZW5zZV9yZXRyeV9jb3VudA==")) 
                        && (licenseInfo.getServerResponse() == 257 || licenseInfo.getServerResponse() == 4 || licenseInfo.getServerResponse() == 0)){
                    retryPolicy(true);
                }else{
                    retryPolicy(false);
                }
               
            } else  {
                unlicensedAppError(0);
            }
            // Replaces the cache with an empty LicenseInfo after every denial, so the next check
            // cannot reuse this response.
            new LicenseCacher(activity).saveLicense(new LicenseInfo());
        }

        @Override
        public void applicationError(int errorCode) {
            //We will not cache errors
            new LicenseCacher(activity).saveLicense(new LicenseInfo());
            dismissDialog();
            // The error code is passed through, so a code of 0 shows the same text as a plain
            // denial.
            unlicensedAppError(errorCode);
        }
        
    }
    
    
    public LicensingUtility(Activity activity, long nonceImei){
        this.activity = activity;
        this.nonceImei = nonceImei;
    }
    
    public void setLicenseUtilityResponseListener(LicenseUtilityResponseListener licenseUtilityResponseListener){
        this.licenseUtilityResponseListener = licenseUtilityResponseListener;
    }
    
    /**
     * Each call builds a new checker and a new callback, so every Try again press runs an
     * independent check. The progress dialog is shown after checkAccess has been started.
     */
    public void checkLicensing(){
        MyLicenseCheckerCallback mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        LicenseChecker mChecker = new LicenseChecker(activity, new AppPolicy(activity),
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAobUklAH4bzmcL9fMKXMD81oggoUnNPOeJWEqtVZd3xIO3QcZeJf05Hu58dsA4CnlQlq/aS5soVdtwN4VfLMpBMkfxK4qEQ7HjlfkA5Q0yuh8rV/pNQILQEqDPx4FKBrUxzXkyz6ONirOaNKwKynx5sQpnPhfO0ohilwFtzcmI+bOL7d85FOOjVkLyu3meT41/gDos077NX1m+8EWSq4ieM1DaIgHg6b9+VPl8fuGIa8OmHTD4pA6HOhBc4dazUydjXm3l88QRlbkXurdjbvhwr2vziIlwRd2TEm/wX9gixQ8fz8oLQryoCF7cpxVfz/mQcHm/k7QgOuG8idr1Jd+awIDAQAB");
        mChecker.checkAccess(mLicenseCheckerCallback, nonceImei);
        showDialog();
    }
    
    /**
     * Creates the progress dialog only once and reuses it on later checks.
     */
    public void showDialog(){
        if(progressDialog == null){
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.please_wait));
        }
        progressDialog.show();
    }
    
    public void dismissDialog(){
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }
    
    /**
     * Dismisses any alert still showing, so only one alert is on screen at a time. It then builds
     * a fresh non-cancelable alert, so the user has to press one of its buttons.
     */
    private AlertDialog getAlertDialog(){
        if(alertDialog != null){
            alertDialog.dismiss();
        }
        alertDialog =  new AlertDialog.Builder(activity).setCancelable(false).create();
        return alertDialog;
    }
    
    /**
     * The message depends on isConnectedToInternet: server-connection text when a network is up,
     * network-error text when it is not. Try again restarts the whole check.
     */
    private void connectionError(){
        AlertDialog ab = getAlertDialog();
        ab.setMessage(isConnectedToInternet() ?activity.getString(R.string.server_connection_error) :activity.getString(R.string.network_error));
        ab.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.try_again), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkLicensing();
            }
        });
        ab.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.close), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                
            }
        });
        
        ab.show();
    }
    
    /**
     * A code of 0 shows the bare not-licensed text; any other code is appended, so 3 gives the
     * text followed by (3). Go to market opens the store page for dc.gpstracker, and Exit finishes
     * the activity.
     */
    private void unlicensedAppError(int error) {
        AlertDialog ab = getAlertDialog();
        ab.setMessage(error == 0 ? activity.getString(R.string.not_licensed_app): activity.getString(R.string.not_licensed_app)+" ("+error+")");
        ab.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.go_to_market), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=dc.gpstracker"));
                activity.startActivity(intent);
            }
        });
        ab.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.exit), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        
        ab.show();
    }
    
    /**
     * Shown when the checker allows access but the cached response is not 0; Close only dismisses
     * the alert and leaves the activity running.
     */
    private void newVersionAvailable() {
        AlertDialog ab = getAlertDialog();
        ab.setMessage(activity.getString(R.string.new_version_available));
        ab.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.go_to_market), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=dc.gpstracker"));
                activity.startActivity(intent);
            }
        });
        ab.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.close), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();               
            }
        });
        
        ab.show();
    }
    
    /**
     * retry decides whether a Try again button is added. Close is always there, so with retry
     * false the user can only dismiss the alert.
     */
    private void retryPolicy(boolean retry) {
        AlertDialog ab = getAlertDialog();
        ab.setMessage(activity.getString(R.string.could_not_authenticate));
        if(retry){
            ab.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.try_again), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Click handlers already run on the UI thread, so runOnUiThread runs
                    // checkLicensing at once.
                    activity.runOnUiThread( new Runnable(){
                        public void run(){
                            checkLicensing();
                        }
                    });
                    
                }
            });
        }
        ab.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.close), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        ab.show();
    }
    
    /**
     * Returns true only when an active network exists and reports itself connected; with no active
     * network it returns false.
     */
    private boolean isConnectedToInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
