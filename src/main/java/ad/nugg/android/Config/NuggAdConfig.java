/*
 * Combines a PredictionConfig with a referrer and a weakly held Context to build request URLs of
 * the form domain/type?params&tok=advertisingId. The one-argument getUrlString assembles the
 * network, app and optional referrer query parameters and delegates to the two-argument form. That
 * form looks up the advertising ID and passes on its exceptions.
 */
package ad.nugg.android.Config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.lang.ref.WeakReference;

public class NuggAdConfig {
  /**
   * Held weakly so a pending request does not keep the Context alive; getUrlString returns null
   * once it has been collected.
   */
  public WeakReference<Context> mWeakContext;
  public String mReferrer;
  private PredictionConfig mConfig;

  public NuggAdConfig(Context context, String referrer, PredictionConfig config) {
     mWeakContext = new WeakReference<>(context);
     mReferrer = referrer;
     mConfig = config;
  }

  public String getAppId() {
    return mConfig.getAppId();
  }

  public String getDomain() {
    return mConfig.getDomain();
  }

  public String getDataProviderId() {
    return mConfig.getDataProviderId();
  }

  public String getNetworkId() {
    return mConfig.getNetworkId();
  }

  /**
   * Example: domain "D", type "rc", params "a=1" and ID "abc" give "D/rc?a=1&tok=abc"; params is
   * appended as given, so callers pass it already encoded.
   */
  public String getUrlString(String type, String params) throws AdvertisingIdConfig.InterestBasedAdsDisabledException, GooglePlayServicesNotAvailableException {
    Context context = mWeakContext.get();
    if (context == null) {
      return null;
    }

    String advertisingId = AdvertisingIdConfig.getAdvertisingId(context);

    String urlString = getDomain();
    urlString += "/" + type + "?";
    urlString += params;
    urlString += "&tok=" + advertisingId;

    return urlString;
  }

  public String getUrlString(String type) throws AdvertisingIdConfig.InterestBasedAdsDisabledException, GooglePlayServicesNotAvailableException {
    String params = "";
    params += "nuggn=" + getNetworkId();
    params += "&nuggsid=" + getAppId();

    // A null or empty referrer omits nuggtg entirely instead of sending an empty value.
    if (!TextUtils.isEmpty(mReferrer)) {
      params += "&nuggtg=" + mReferrer;
    }

    Log.d("nugg.ad", "params are " + params);

    return getUrlString(type, params);
  }
}
