/*
 * Plain value holder: the constructor sets all three fields and nothing in the class changes them
 * afterward, so readers see only getters.
 */
package ad.nugg.android;

/**
 * A product that UTTask reports: its key, its AIDA (-1 for none) and an optional ttl.
 */
public class UTProduct {
  private String mData;
  private int mAIDA;
  /**
   * May be null; in the UTTask report a product with AIDA -1 and no ttl is sent with an empty
   * value.
   */
  private Integer mTtl;

  public UTProduct(String data, int aida, Integer ttl) {
    mData = data;
    mAIDA = aida;
    mTtl = ttl;
  }

  public String getData() {
    return mData;
  }

  public int getAIDA() {
    return mAIDA;
  }

  public Integer getTtl() {
    return mTtl;
  }
}
