/*
 * Resolves the device's advertising ID for request URLs, trying Google Play services first and
 * then the legacy secure setting. getAdvertisingId chains the two private lookups. Each lookup
 * returns null when it cannot produce an ID, and throws InterestBasedAdsDisabledException when the
 * user has limited ad tracking. The caller gets GooglePlayServicesNotAvailableException when both
 * lookups return null.
 */
package ad.nugg.android.Config;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdConfig {
  public static String getAdvertisingId(Context context) throws InterestBasedAdsDisabledException, GooglePlayServicesNotAvailableException {
    String advertisingID;

    advertisingID = getPlayTrackingId(context);
    if (advertisingID != null) return advertisingID;

    advertisingID = getLegacyTrackingId(context);
    if (advertisingID != null) return advertisingID;

    // Reached only when both lookups returned null.
    throw new GooglePlayServicesNotAvailableException(0);
  }

  private static String getLegacyTrackingId(Context context) throws InterestBasedAdsDisabledException {
    try {
      ContentResolver cr = context.getContentResolver();
      // A missing setting raises SettingNotFoundException, which is caught below so the method
      // returns null instead of failing; any non-zero value counts as tracking limited.
      boolean limitAdTracking = Settings.Secure.getInt(cr, "limit_ad_tracking") != 0;

      if (limitAdTracking) {
        throw new InterestBasedAdsDisabledException();
      }

      return Settings.Secure.getString(cr, "advertising_id");
    } catch (Settings.SettingNotFoundException e) {
      e.printStackTrace();
    }
    return null;
  }

  private static String getPlayTrackingId(Context context) throws GooglePlayServicesNotAvailableException, InterestBasedAdsDisabledException {
    // Any result other than SUCCESS skips the lookup and returns null, so getAdvertisingId falls
    // back to the legacy setting.
    int connectionResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

    if (connectionResult == ConnectionResult.SUCCESS) {
      AdvertisingIdClient.Info adInfo = null;
      try {
        if (context == null) {
          return null;
        }

        // getAdvertisingIdInfo must not be called on the main thread, which is why the tasks call
        // this from doInBackground; a GooglePlayServicesNotAvailableException it throws is not
        // caught and propagates past the legacy fallback.
        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        Log.d("Nugg.ad", "Got ID Client");
      } catch (IOException e) {
        e.printStackTrace();
        Log.d("Nugg.ad", "IOException with Advertising ID");
      } catch (GooglePlayServicesRepairableException e) {
        // Encountered a recoverable error connecting to Google Play services.
        e.printStackTrace();
        Log.d("Nugg.ad", "Play not available");
      }

      // adInfo stays null after a caught IOException or repairable error, so those failures also
      // return null and the legacy setting is tried next.
      if (adInfo != null) {
        if (adInfo.isLimitAdTrackingEnabled()) {
          throw new InterestBasedAdsDisabledException();
        }
        return adInfo.getId();
      }
    }

    return null;
  }

  /**
   * Checked exception meaning the user limited ad tracking; both lookups throw it so no ID is
   * returned in that case.
   */
  public static class InterestBasedAdsDisabledException extends Exception {}
}
