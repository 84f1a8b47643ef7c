/*
 * Performs one synchronous HTTP GET with OkHttp and reports the outcome to an optional listener,
 * sending the API level, SDK version and device model as headers. execute blocks until the
 * response arrives, so it is called from background threads.
 */
package ad.nugg.android.Network;

import android.os.Build;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.Normalizer;

public class ApiClient {
  private ApiClientListener mListener;

  public ApiClient(ApiClientListener listener) {
    mListener = listener;
  }

  public void execute(String url) {
    OkHttpClient http = new OkHttpClient();

    // User-Agent carries only the numeric Android API level, for example "23".
    Request request = new Request.Builder()
            .url(url)
            .header("User-Agent", Integer.toString(Build.VERSION.SDK_INT))
            .header("Cache-Control", "no-cache").header("nuggad-android-sdk-version", "3.0.0")
            .header("Device", getDeviceModel())
            .build();

    Response response = null;
    try {
      // Non-2xx statuses still arrive here as a Response; only transport failures reach onError.
      response = http.newCall(request).execute();

      if (mListener != null) {
        mListener.onResponse(response);
      }
      // Closed after the listener returns, so a listener must read the body synchronously inside
      // onResponse.
      response.body().close();

    } catch (IOException e) {

      if (mListener != null) {
        mListener.onError(e);
      }

      e.printStackTrace();
    }
  }

  public String getDeviceModel() {
    String deviceString = Build.MODEL;

    // NFD splits accented letters into base letter plus combining mark, and the next line strips
    // every non-ASCII char, so "é" becomes "e", keeping the header value ASCII as OkHttp requires.
    deviceString = Normalizer.normalize(deviceString, Normalizer.Form.NFD);
    deviceString = deviceString.replaceAll("[^\\x00-\\x7F]", "");

    return deviceString;
  }

  public interface ApiClientListener {
    void onResponse(Response response);

    void onError(Exception e);
  }
}
