package dc.gpstracker.utils;

/**
 * Result of a licence check.
 */
public interface LicenseUtilityResponseListener
{
    void onAppLicensed();

    void onLicenseFail(int reason);
}
