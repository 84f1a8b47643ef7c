/*
 * Fetches a prediction from the rc endpoint on a background thread and hands the result to a
 * listener. doInBackground builds the URL through NuggAdConfig, then ApiClient's callback parses
 * the body as JSON. If the JSON has a non-empty url, the advertising ID is appended and
 * onShowSurvey is called before onResponse receives the JSON without url. Failures from ID lookup,
 * transport or parsing go to onFailure, and all callbacks run on the background thread.
 */
package ad.nugg.android.Tasks;

import ad.nugg.android.Config.AdvertisingIdConfig;
import ad.nugg.android.Config.NuggAdConfig;
import ad.nugg.android.Config.PredictionConfig;
import ad.nugg.android.Network.ApiClient;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class RCPredictionTask extends AsyncTask<Void, Void, Void> {
  private RCPredictionTaskListener mListener;
  private WeakReference<Context> mWeakContext;
  private PredictionConfig mConfig;
  private String mReferrer;

  public RCPredictionTask(Context context, String referrer, PredictionConfig config, RCPredictionTaskListener listener) {
    mWeakContext = new WeakReference<>(context);
    mListener = listener;
    mConfig = config;
    mReferrer = referrer;
  }

  @Override
  protected Void doInBackground(Void... params) {
    Context context = mWeakContext.get();
    String urlString;

    // If the Context has been collected, nothing is sent and the listener is never called.
    if (context != null) {
      NuggAdConfig config = new NuggAdConfig(context, mReferrer, mConfig);

      try {
        urlString = config.getUrlString("rc");
      } catch (AdvertisingIdConfig.InterestBasedAdsDisabledException e) {
        // mListener is called without a null check, so it must be supplied.
        mListener.onFailure(e);
        return null;
      } catch (GooglePlayServicesNotAvailableException e) {
        mListener.onFailure(e);
        return null;
      }

      ApiClient client = new ApiClient(new ApiClient.ApiClientListener() {
        @Override
        public void onResponse(Response response) {
          JSONObject json;
          try {
            // string() reads the whole body, which ApiClient closes only after this callback
            // returns.
            json = new JSONObject(response.body().string());
            Log.d("Nugg.ad", "API request was successful");

            // A survey is shown only when the answer has a non-empty "url".
            if (json.has("url")) {
              String surveyUrl = json.optString("url");

              if (!TextUtils.isEmpty(surveyUrl)) {
                // The Context is read again because it may have been collected while the request
                // was in flight; if so the survey is skipped but onResponse still fires.
                Context context = mWeakContext.get();

                if (context != null) {
                  try {
                    // The ID is appended right after the server's url text with no separator added
                    // here, so "S?" becomes "S?tok=abc".
                    surveyUrl += "tok=" + AdvertisingIdConfig.getAdvertisingId(context);
                    mListener.onShowSurvey(surveyUrl);
                  } catch (AdvertisingIdConfig.InterestBasedAdsDisabledException e) {
                    // An ID failure here calls onFailure and then still falls through to
                    // onResponse, so the listener can get both.
                    mListener.onFailure(e);
                  } catch (GooglePlayServicesNotAvailableException e) {
                    mListener.onFailure(e);
                  }
                }
              }
            }

            // url is removed even when it was empty or the survey was skipped, so onResponse never
            // sees it.
            json.remove("url");
            mListener.onResponse(json);
          } catch (JSONException | IOException e) {
            Log.d("Nugg.ad", "Prediction request failed");
            mListener.onFailure(e);
            e.printStackTrace();
          }
        }

        @Override
        public void onError(Exception e) {
          Log.d("Nugg.ad", "API request failed");
          mListener.onFailure(e);
        }
      });

      Log.d("Nugg.ad", "API request = " + urlString);

      client.execute(urlString);
    }

    return null;
  }

  public interface RCPredictionTaskListener {
    void onResponse(JSONObject json);

    void onShowSurvey(String surveyUrl);

    void onFailure(Exception e);
  }
}
