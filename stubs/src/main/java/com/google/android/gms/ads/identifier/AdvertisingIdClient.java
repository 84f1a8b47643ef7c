// Stand-in for Google Play services, for the build and the Robolectric tests: the real client binds
// to the Play services app, which the host has not. It hands out the one Info set on it.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Returns whatever Info was last set, ignoring context and thread, unlike Play services, whose
 * client queries a service and rejects main-thread calls.
 */
public class AdvertisingIdClient {
  private static Info sInfo;

  /** Sets the Info that getAdvertisingIdInfo returns; null makes it fail as an unreachable service. */
  public static void setAdvertisingIdInfo(Info info) {
    sInfo = info;
  }

  public static Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
    if (sInfo == null) {
      throw new IOException("Advertising ID service not reachable");
    }
    return sInfo;
  }

  public static class Info {
    private final String mId;
    private final boolean mLimitAdTrackingEnabled;

    public Info(String id, boolean limitAdTrackingEnabled) {
      mId = id;
      mLimitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public String getId() {
      return mId;
    }

    public boolean isLimitAdTrackingEnabled() {
      return mLimitAdTrackingEnabled;
    }
  }
}
