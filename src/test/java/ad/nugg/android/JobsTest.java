/*
 * Robolectric tests that run RCPredictionTask, FCTask and UTTask against a MockWebServer, with the
 * advertising ID client answering "ad-id". Each test blocks on the task's result and then checks
 * the request path, query and headers the server recorded. It also checks the listener callbacks,
 * which are kept in order as text in mCalls. Together the tests pin down survey URL building,
 * failures on bodies that are not JSON and on limited tracking, and how server errors and missing
 * servers reach listeners.
 */
package ad.nugg.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ad.nugg.android.Config.PredictionConfig;
import ad.nugg.android.Tasks.FCTask;
import ad.nugg.android.Tasks.RCPredictionTask;
import ad.nugg.android.Tasks.UTTask;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The three tasks as an app runs them, against a server on the port that nugg_domain names. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  private Context mContext;
  private MockWebServer mServer;
  /**
   * One string per callback, in call order, so a single equality check covers both which callbacks
   * ran and their order.
   */
  private final List<String> mCalls = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    mContext = RuntimeEnvironment.getApplication();
    PackageInfo playServices = new PackageInfo();
    playServices.packageName = "com.google.android.gms";
    shadowOf(mContext.getPackageManager()).installPackage(playServices);
    AdvertisingIdClient.setAdvertisingIdInfo(new AdvertisingIdClient.Info("ad-id", false));
    mServer = new MockWebServer();
  }

  @After
  public void tearDown() throws Exception {
    AdvertisingIdClient.setAdvertisingIdInfo(null);
    mServer.shutdown();
  }

  /**
   * The server has to listen on the port of the nugg_domain resource, because the tasks send their
   * requests there. The first response is queued before start, and extra responses can be queued
   * afterward.
   */
  private void startServer(MockResponse response) throws Exception {
    mServer.enqueue(response);
    mServer.start(Uri.parse(mContext.getString(R.string.nugg_domain)).getPort());
  }

  private RCPredictionTask.RCPredictionTaskListener predictionListener() {
    return new RCPredictionTask.RCPredictionTaskListener() {
      @Override
      public void onResponse(JSONObject json) {
        mCalls.add("response " + json);
      }

      @Override
      public void onShowSurvey(String surveyUrl) {
        mCalls.add("survey " + surveyUrl);
      }

      @Override
      public void onFailure(Exception e) {
        mCalls.add("failure " + e.getClass().getSimpleName());
      }
    };
  }

  /**
   * Waits at most five seconds for the task and throws TimeoutException beyond that, so a hung
   * request fails the test instead of stalling it.
   */
  private void predict(String referrer) throws Exception {
    new RCPredictionTask(mContext, referrer, new PredictionConfig(mContext), predictionListener())
        .execute().get(5, TimeUnit.SECONDS);
  }

  @Test
  public void predictionShowsSurveyAndPassesPredictionWithOrWithoutUrl() throws Exception {
    // The first response carries a url: the listener gets the survey URL with tok=ad-id appended
    // after its trailing &, then the JSON without the url key. The second response has no url, so
    // it only reaches onResponse.
    startServer(new MockResponse().setBody("{\"url\":\"http://survey/?a=1&\",\"segment\":7}"));
    mServer.enqueue(new MockResponse().setBody("{\"segment\":8}"));

    predict("home");

    RecordedRequest request = mServer.takeRequest();
    // nuggtg carries the referrer "home"; with a null referrer, as in the next test, the parameter
    // is left out entirely.
    assertEquals("/rc?nuggn=1234&nuggsid=5678&nuggtg=home&tok=ad-id", request.getPath());
    // The User-Agent header is just the device's SDK level as a number, not a browser string.
    assertEquals(Integer.toString(Build.VERSION.SDK_INT), request.getHeader("User-Agent"));
    assertEquals("no-cache", request.getHeader("Cache-Control"));
    assertEquals("3.0.0", request.getHeader("nuggad-android-sdk-version"));
    assertEquals(Build.MODEL, request.getHeader("Device"));
    predict("home");
    assertEquals(List.of("survey http://survey/?a=1&tok=ad-id", "response {\"segment\":7}",
        "response {\"segment\":8}"), mCalls);
  }

  @Test
  public void predictionFailsOnBodyThatIsNotJsonAndOnLimitedTracking() throws Exception {
    startServer(new MockResponse().setBody("<html>"));
    predict(null);
    assertEquals("/rc?nuggn=1234&nuggsid=5678&tok=ad-id", mServer.takeRequest().getPath());

    // Once tracking is limited, the listener gets InterestBasedAdsDisabledException and no request
    // goes out, which the request count of 1 confirms.
    AdvertisingIdClient.setAdvertisingIdInfo(new AdvertisingIdClient.Info("ad-id", true));
    predict(null);

    assertEquals(List.of("failure JSONException", "failure InterestBasedAdsDisabledException"), mCalls);
    assertEquals(1, mServer.getRequestCount());
  }

  @Test
  public void completionCountsOneOrNinetyNine() throws Exception {
    startServer(new MockResponse());
    mServer.enqueue(new MockResponse());

    new FCTask(mContext, false).execute().get(5, TimeUnit.SECONDS);
    new FCTask(mContext, true).execute().get(5, TimeUnit.SECONDS);

    assertEquals("/fc?counter=1&tok=ad-id", mServer.takeRequest().getPath());
    assertEquals("/fc?counter=99&tok=ad-id", mServer.takeRequest().getPath());
  }

  private void report() throws Exception {
    // Product "ab" with AIDA 5 and ttl 30 is sent as products[ab]=5,30, while "cd" with AIDA -1
    // and no ttl becomes an empty products[cd]. The brackets show up percent-encoded as %5B and
    // %5D.
    UTProduct[] products = {new UTProduct("ab", 5, 30), new UTProduct("cd", -1, null)};
    new UTTask(mContext, products, new UTTask.UTTaskListener() {
      @Override
      public void onResponse() {
        mCalls.add("response");
      }

      @Override
      public void onFailure(Exception e) {
        mCalls.add("failure");
      }
    }).execute().get(5, TimeUnit.SECONDS);
  }

  @Test
  public void productReportSendsEachProduct() throws Exception {
    // A 500 status still ends in onResponse, so any HTTP answer counts as success for UTTask.
    startServer(new MockResponse().setResponseCode(500));

    report();

    assertEquals("/ut?products%5Bab%5D=5,30&products%5Bcd%5D=&dpid=42&tok=ad-id",
        mServer.takeRequest().getPath());
    assertEquals(List.of("response"), mCalls);
  }

  @Test
  public void productReportFailsWhenNoServerAnswers() throws Exception {
    // No server is started, so nothing answers on the port and the listener gets onFailure.
    report();

    assertEquals(List.of("failure"), mCalls);
  }

  @Test
  public void deviceHeaderIsAscii() throws Exception {
    // The accented model name must reach the Device header as plain "Cafe", with the accent
    // stripped to keep the header ASCII.
    ShadowBuild.setModel("Café");
    startServer(new MockResponse());

    new FCTask(mContext, true).execute().get(5, TimeUnit.SECONDS);

    assertEquals("Cafe", mServer.takeRequest().getHeader("Device"));
  }
}
