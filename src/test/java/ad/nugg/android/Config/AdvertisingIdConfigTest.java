/*
 * Robolectric tests of AdvertisingIdConfig.getAdvertisingId. It takes the ID from Play services
 * when their package is installed and the client answers, and otherwise falls back to the Secure
 * settings advertising_id. A limited-tracking flag from either source throws
 * InterestBasedAdsDisabledException, and having no ID from either throws
 * GooglePlayServicesNotAvailableException. The client keeps its Info in a static field, so every
 * test depends on tearDown clearing it.
 */
package ad.nugg.android.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdConfigTest {
  private Context mContext;
  private ContentResolver mResolver;

  @Before
  public void setUp() {
    mContext = RuntimeEnvironment.getApplication();
    mResolver = mContext.getContentResolver();
  }

  @After
  public void tearDown() {
    // The static Info outlives a test, so without this reset one test's ID or tracking flag would
    // leak into the next.
    AdvertisingIdClient.setAdvertisingIdInfo(null);
  }

  /**
   * Both steps are needed: availability is judged by this package being installed, and the client
   * then hands out info; passing null makes the client throw IOException, as an unreachable
   * service would.
   */
  private void installPlayServices(AdvertisingIdClient.Info info) {
    PackageInfo playServices = new PackageInfo();
    playServices.packageName = "com.google.android.gms";
    shadowOf(mContext.getPackageManager()).installPackage(playServices);
    AdvertisingIdClient.setAdvertisingIdInfo(info);
  }

  /**
   * The tests use 0 for tracking allowed and 1 for limited tracking.
   */
  private void setLegacySettings(String id, int limitAdTracking) {
    Settings.Secure.putString(mResolver, "advertising_id", id);
    Settings.Secure.putInt(mResolver, "limit_ad_tracking", limitAdTracking);
  }

  @Test
  public void playServicesGiveTheIdBeforeLegacySettings() throws Exception {
    setLegacySettings("legacy-id", 0);
    installPlayServices(new AdvertisingIdClient.Info("play-id", false));

    assertEquals("play-id", AdvertisingIdConfig.getAdvertisingId(mContext));
  }

  @Test
  public void legacySettingsGiveTheIdWhenPlayServicesAreMissingOrUnreachable() throws Exception {
    // With no Play services package installed, only the legacy settings can supply the ID.
    setLegacySettings("legacy-id", 0);
    assertEquals("legacy-id", AdvertisingIdConfig.getAdvertisingId(mContext));

    // Now the package is installed but the client throws, and the lookup still has to fall back to
    // the legacy settings.
    installPlayServices(null);
    assertEquals("legacy-id", AdvertisingIdConfig.getAdvertisingId(mContext));
  }

  @Test
  public void limitedTrackingThrowsFromEitherSource() {
    installPlayServices(new AdvertisingIdClient.Info("play-id", true));
    assertThrows(AdvertisingIdConfig.InterestBasedAdsDisabledException.class,
        () -> AdvertisingIdConfig.getAdvertisingId(mContext));

    // Making the Play services client unreachable forces the second check down to the legacy
    // settings and their limit flag.
    installPlayServices(null);
    setLegacySettings("legacy-id", 1);
    assertThrows(AdvertisingIdConfig.InterestBasedAdsDisabledException.class,
        () -> AdvertisingIdConfig.getAdvertisingId(mContext));
  }

  @Test
  public void noIdFromEitherSourceThrowsNotAvailable() {
    // Neither source was set up, so there is no package and no legacy ID.
    assertThrows(GooglePlayServicesNotAvailableException.class,
        () -> AdvertisingIdConfig.getAdvertisingId(mContext));
  }
}
