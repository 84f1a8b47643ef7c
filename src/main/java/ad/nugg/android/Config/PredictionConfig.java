/*
 * Immutable holder for the app ID, domain, data provider ID and network ID used in request URLs,
 * built either from explicit values or from the app's string resources.
 */
package ad.nugg.android.Config;

import ad.nugg.android.R;

import android.content.Context;

public class PredictionConfig {
  private String appId;
  private String domain;
  private String dataProviderId;
  private String networkId;

  public PredictionConfig(String appId, String domain, String dataProviderId, String networkId) {
    this.appId = appId;
    this.domain = domain;
    this.dataProviderId = dataProviderId;
    this.networkId = networkId;
  }

  /**
   * Reads all four values from string resources; each must be defined, or getString throws
   * Resources.NotFoundException.
   */
  public PredictionConfig(Context context) {
    this.appId = context.getResources().getString(R.string.nugg_app_id);
    this.domain = context.getResources().getString(R.string.nugg_domain);
    this.dataProviderId = context.getResources().getString(R.string.nugg_data_provider_id);
    this.networkId = context.getResources().getString(R.string.nugg_networkid);
  }

  public String getAppId() {
    return appId;
  }

  public String getDomain() {
    return domain;
  }

  public String getDataProviderId() {
    return dataProviderId;
  }

  public String getNetworkId() {
    return networkId;
  }
}
