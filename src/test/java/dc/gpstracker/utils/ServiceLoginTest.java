/*
 * Robolectric tests of the licence side of service login: ServiceLoginProcessor,
 * ServiceLicensingUtility, the two licensing policies and LicenseCacher. The callbacks record each
 * outcome in codes, with -1 for success and the failure code otherwise. Every login these tests
 * start must end with exactly one ERROR_LICENSE_FAILED. That holds whether the Google API client
 * is null, connected, connecting or disconnected, and whether the cached licence is too old or
 * dated ahead. The policy test feeds responses directly and checks the cached extras and a retry
 * count kept in the app's shared preferences.
 */
package dc.gpstracker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ResponseData;

import dc.gpstracker.MainActivity;
import dc.gpstracker.R;
import dc.gpstracker.TestSupport;
import dc.gpstracker.cachers.LicenseCacher;
import dc.gpstracker.items.LicenseInfo;
import dc.gpstracker.policy.AppPolicy;
import dc.gpstracker.policy.ServicePolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceLoginTest {

    /**
     * Preference key under which the policies keep the retry count; the policy test reads it
     * through SharedAppPreferences exactly as given.
     */
    private static final String RETRIES = "bGljZW5zZV9yZXRyeV9jb3VudA==";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the callbacks in call order; tests compare the whole list, so a second, late
     * callback shows up as an extra entry.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final ServiceLoginProcessor.ServiceLoginResponse response = new ServiceLoginProcessor.ServiceLoginResponse() {
        @Override
        public void onSuccess() {
            // -1 marks success, so one list can hold both outcomes.
            codes.add(-1);
        }

        @Override
        public void onFail(int code) {
            codes.add(code);
        }
    };

    @Test
    public void backgroundReloginFailsAtLicenceCheck() throws Exception {
        // Constructing the processor is enough to start the login; no other method is called on
        // it.
        new ServiceLoginProcessor(app, null, response);
        TestSupport.waitFor(() -> !codes.isEmpty());
        // The short idle after the first result leaves room for a second callback, which the exact
        // list comparison would then catch.
        TestSupport.idle(50);
        assertEquals(Arrays.asList(ServiceLoginProcessor.ERROR_LICENSE_FAILED), codes);
    }

    @Test
    public void connectedClientGoesStraightToLicenceCheck() throws Exception {
        MainActivity activity = TestSupport.launch();
        TestSupport.waitFor(() -> activity.findViewById(R.id.sign_in_button).isShown());
        // The processor gets the activity's own client, taken only after the sign-in button is
        // shown.
        new ServiceLoginProcessor(app, activity.getmGoogleApiClient(), response);
        TestSupport.waitFor(() -> !codes.isEmpty());
        assertEquals(Arrays.asList(ServiceLoginProcessor.ERROR_LICENSE_FAILED), codes);
    }

    @Test
    public void connectingOrIdleClientOfTheActivityGoesOnToLicenceCheck() throws Exception {
        MainActivity activity = TestSupport.launch();
        TestSupport.waitFor(() -> activity.findViewById(R.id.sign_in_button).isShown());
        GoogleApiClient client = activity.getmGoogleApiClient();
        // Disconnecting and then connecting leaves the client still connecting when the first
        // processor receives it; the second processor gets it fully disconnected.
        client.disconnect();
        client.connect();
        new ServiceLoginProcessor(app, client, response);
        TestSupport.waitFor(() -> !codes.isEmpty());
        TestSupport.idle(50);
        client.disconnect();
        new ServiceLoginProcessor(app, client, response);
        // codes is not cleared between the two runs, so the second result must be the list's
        // second entry.
        TestSupport.waitFor(() -> codes.size() == 2);
        TestSupport.idle(50);
        assertEquals(Arrays.asList(ServiceLoginProcessor.ERROR_LICENSE_FAILED, ServiceLoginProcessor.ERROR_LICENSE_FAILED), codes);
    }

    @Test
    public void staleCachedLicenceIsCheckedAgain() throws Exception {
        // Two ages: one millisecond past an hour, and -1, which puts the cached time one
        // millisecond in the future; both must lead to a fresh check that fails.
        for (long age : new long[] {60 * 60 * 1000 + 1, -1}) {
            LicenseInfo cached = new LicenseInfo();
            cached.fromJson(new org.json.JSONObject().put("signedData", "d").put("signature", "s")
                    .put("time", SystemClock.elapsedRealtime() - age));
            new LicenseCacher(app).saveLicense(cached);
            // Cleared on each pass, so each age is judged by its own result alone.
            codes.clear();
            new ServiceLoginProcessor(app, null, response);
            TestSupport.waitFor(() -> !codes.isEmpty());
            assertEquals(Arrays.asList(ServiceLoginProcessor.ERROR_LICENSE_FAILED), codes);
        }
    }

    @Test
    public void licenceCheckReportsRefusalAndClearsCache() throws Exception {
        LicenseInfo old = new LicenseInfo();
        old.setSignedData("old");
        new LicenseCacher(app).saveLicense(old);
        ServiceLicensingUtility utility = new ServiceLicensingUtility(app, 1);
        utility.setLicenseUtilityResponseListener(new LicenseUtilityResponseListener() {
            @Override
            public void onAppLicensed() {
                codes.add(-1);
            }

            @Override
            public void onLicenseFail(int reason) {
                codes.add(reason);
            }
        });
        utility.checkLicensing();
        TestSupport.waitFor(() -> !codes.isEmpty());
        // The listener receives reason 4 for the refusal, and the licence saved above is cleared,
        // leaving empty signed data.
        assertEquals(Arrays.asList(4), codes);
        assertEquals("", new LicenseCacher(app).getLicense().getSignedData());
    }

    @Test
    public void policiesAllowOnly16756AndCountGraceRetries() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        SharedAppPreferences prefs = new SharedAppPreferences(app);
        // Both policy classes run the same sequence against one preferences store; the first ends
        // with the count back at 0, so the second starts clean.
        for (Policy policy : new Policy[] {new AppPolicy(activity), new ServicePolicy(app)}) {
            ResponseData data = new ResponseData();
            data.responseCode = 561;
            // The extras text is split into key-value pairs; GR's value 2 must end up in the
            // cached licence's extras.
            data.extra = "GR=2&VT=9";
            policy.processServerResponse(561, data);
            assertEquals("2", new LicenseCacher(app).getLicense().getExtras().get("GR"));
            // Response 561 is refused; after these two refused allowAccess calls, the stored count
            // is 2.
            assertFalse(policy.allowAccess());
            assertFalse(policy.allowAccess());
            assertEquals(2, prefs.getInt(RETRIES));
            data.extra = "";
            // With response 16756 and no extras, access is allowed and the count returns to 0.
            policy.processServerResponse(16756, data);
            assertTrue(policy.allowAccess());
            assertEquals(0, prefs.getInt(RETRIES));
        }
    }

    @Test
    public void unreadableLicenceCacheGivesEmptyLicence() {
        // Text that is not JSON is written straight into the preferences file and key that
        // LicenseCacher reads.
        app.getSharedPreferences("license_cache", Context.MODE_PRIVATE).edit().putString("license", "not json").commit();
        LicenseInfo licence = new LicenseCacher(app).getLicense();
        // Instead of throwing, getLicense falls back to a licence with an empty signature and no
        // extras.
        assertEquals("", licence.getSignature());
        assertTrue(licence.getExtras().isEmpty());
    }
}
