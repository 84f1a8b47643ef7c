/*
 * Reports a set of products to the ut endpoint on a background thread and tells a listener whether
 * the request got a response. Each UTProduct becomes an encoded products[data]=value pair and the
 * data provider ID is appended. NuggAdConfig then adds domain, endpoint and advertising ID before
 * ApiClient sends it. Failures to get the ID or reach the server go to onFailure.
 */
package ad.nugg.android.Tasks;

import ad.nugg.android.Config.AdvertisingIdConfig;
import ad.nugg.android.Config.NuggAdConfig;
import ad.nugg.android.Config.PredictionConfig;
import ad.nugg.android.Network.ApiClient;
import ad.nugg.android.UTProduct;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.squareup.okhttp.Response;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class UTTask extends AsyncTask<Void, Void, Void> {

  private UTProduct[] products;
  private UTTaskListener listener;
  private WeakReference<Context> mWeakContext;

  public UTTask(Context context, UTProduct[] products, UTTaskListener listener) {
    this.listener = listener;
    this.products = products;
    this.mWeakContext = new WeakReference<>(context);
  }

  @Override
  protected Void doInBackground(Void... params) {
    Context context = mWeakContext.get();

    if (context == null) {
      return null;
    }

    StringBuilder utParams = new StringBuilder();

    for (UTProduct product : products) {
      // An AIDA of -1 yields an empty value and a TTL is appended after a comma, so AIDA 5 with
      // TTL 30 gives "5,30" and AIDA -1 with TTL 30 gives ",30".
      String val = (product.getAIDA() != -1 ? Integer.toString(product.getAIDA()) : "");

      if (product.getTtl() != null) {
        val = val + "," + product.getTtl();
      }

      try {
        // Only the name is URL-encoded, so products[x] becomes products%5Bx%5D, while val is
        // appended raw; UTF-8 is a required Java charset, and if encoding did fail that product
        // would be skipped.
        String partialParam = URLEncoder.encode("products[" + product.getData() + "]", "UTF-8");
        utParams.append(partialParam + "=" + val);
        // The trailing & after each pair lets dpid follow directly; with no products the string
        // starts with dpid.
        utParams.append("&");
      }
      catch (UnsupportedEncodingException e) {
        Log.d("Nugg.ad", "Error encoding product param name: " + e);
        e.printStackTrace();
      }

    }

    // The two-argument getUrlString is used, so network, app and referrer parameters are not added
    // to this request.
    NuggAdConfig config = new NuggAdConfig(context, null, new PredictionConfig(context));
    utParams.append("dpid=").append(config.getDataProviderId());

    String urlString;
    try {
      urlString = config.getUrlString("ut", utParams.toString());
      Log.d("Nugg.ad", "UT URL: " + urlString);

      ApiClient client = new ApiClient(new ApiClient.ApiClientListener() {
        @Override
        public void onResponse(Response response) {
          // Any HTTP response, including error statuses, counts as success here.
          Log.d("Nugg.ad", "UT Success");
          listener.onResponse();
        }

        @Override
        public void onError(Exception e) {
          Log.d("Nugg.ad", "UT Fail");
          listener.onFailure(e);
        }
      });

      client.execute(urlString);

    } catch(AdvertisingIdConfig.InterestBasedAdsDisabledException | GooglePlayServicesNotAvailableException e) {
      listener.onFailure(e);
      e.printStackTrace();
    }

    return null;
  }

  public interface UTTaskListener {
    void onResponse();

    void onFailure(Exception e);
  }
}
