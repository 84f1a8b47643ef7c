/*
 * Sends a single request to the fc endpoint in the background, with counter=99 when built with
 * didComplete true and counter=1 otherwise. It builds its configuration from string resources and
 * relies on NuggAdConfig for the URL and advertising ID. Failures are only logged.
 */
package ad.nugg.android.Tasks;

import ad.nugg.android.Config.AdvertisingIdConfig;
import ad.nugg.android.Config.NuggAdConfig;
import ad.nugg.android.Config.PredictionConfig;
import ad.nugg.android.Network.ApiClient;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.lang.ref.WeakReference;

public class FCTask extends AsyncTask<Void, Void, Void> {
  private Boolean mDidComplete;
  private WeakReference<Context> mWeakContext;

  public FCTask(Context context, Boolean didComplete) {
    mDidComplete = didComplete;
    mWeakContext = new WeakReference<>(context);
  }

  @Override
  protected Void doInBackground(Void... params) {
    Context context = mWeakContext.get();

    if (context == null) {
      return null;
    }

    Log.d("Nugg.ad", "Do FC request with completion = " + mDidComplete);

    // didComplete must be non-null, since unboxing it here would throw NullPointerException.
    Integer increment = (mDidComplete ? 99 : 1);
    NuggAdConfig config = new NuggAdConfig(context, null, new PredictionConfig(context));

    try {
      // With no referrer and the two-argument form, the counter is the only query parameter before
      // tok.
      String urlString = config.getUrlString("fc", "counter=" + increment);
      Log.d("Nugg.ad", "FC Url = " + urlString);
      // No listener, so HTTP errors are only printed by ApiClient and never reported back.
      ApiClient apiClient = new ApiClient(null);
      apiClient.execute(urlString);
    } catch (AdvertisingIdConfig.InterestBasedAdsDisabledException e) {
      Log.e("Nugg.ad", "Interest based ads are not enabled");
    } catch (GooglePlayServicesNotAvailableException e) {
      Log.e("Nugg.ad", "Play services are not available");
    }

    return null;
  }
}
