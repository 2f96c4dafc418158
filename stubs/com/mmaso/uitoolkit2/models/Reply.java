// Stand-in for the outside UI toolkit's server reply (com.mmaso.uitoolkit2, not served by any registry):
// the status, data, error message and last-update stamp of one web service call.
package com.mmaso.uitoolkit2.models;

public class Reply {
  public boolean mStatus;
  public Object mData;
  public String mErrorMessage;
  public String mLastUpdate;

  public Reply() {
  }

  public Reply(boolean status, Object data, String errorMessage, String lastUpdate) {
    mStatus = status;
    mData = data;
    mErrorMessage = errorMessage;
    mLastUpdate = lastUpdate;
  }

  public boolean getStatus() {
    return mStatus;
  }

  public String getLastUpdate() {
    return mLastUpdate;
  }
}
