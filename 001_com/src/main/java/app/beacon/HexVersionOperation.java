/*
 * Downloads a firmware hex file in the background from the base URL joined with path. The JSON
 * result gives a status flag and a header length, which are passed with the downloaded bytes to
 * the firmware callback. Each failure path, including a missing client, a failed response, bad
 * JSON or an exception, reports a BCError to the same callback instead of returning data.
 */
package app.beacon;

import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog;

import org.json.JSONObject;

public class HexVersionOperation extends GetObjectsTask {
  public boolean forceRefresh;

  public void setForceRefresh(boolean forceRefresh) {
    this.forceRefresh = forceRefresh;
  }

  @Override
  public Void doInBackground(Void... voids) {
    BCLog.Log.d("BCHexVersionOperation", "getting hex version %s/%s", getBaseUrl(), super.path);
    if (apiClient == null) {
      final BCError error = new BCError(0, "Client Resource is not initialized");
      super.callback.onDidFailWithError(error);
    } else {
      // The callback must implement HexFirmwareOperation.FirmwareCallback for this cast to
      // succeed.
      final HexFirmwareOperation.FirmwareCallback callback = (HexFirmwareOperation.FirmwareCallback)super.callback;
      String targetUrl = getBaseUrl() + "/" + super.path;
      apiClient.setUrl(targetUrl);
      try {
        apiClient.fetchFirmwareHex(forceRefresh);
        if (apiClient.getResponse().isSuccess()) {
          String jsonResult = apiClient.getResult();
          if (!BleUtils.isNullOrBlank(jsonResult)) {
            JSONObject jsonObject = new JSONObject(jsonResult);
            boolean hexStatus = jsonObject.getBoolean("status"); //hex file status
            int headerLength = jsonObject.getInt("header-length");        //header length
            byte[] bytes = apiClient.getBytes();
            // Both a true status and non-null bytes are required; e.g. status false with bytes
            // present still reports an error carrying the HTTP status code.
            if (hexStatus && bytes != null) {
              callback.onFirmwareReceived(headerLength, bytes);
            } else {
              final BCError error = new BCError(apiClient.getResponse().getStatusCode(), "hexBytes is null or download fails.");
              super.callback.onDidFailWithError(error);
            }
          } else {
            final BCError error = new BCError(apiClient.getResponse().getStatusCode(), "jsonResult is null");
            super.callback.onDidFailWithError(error);
          }
        } else {
          final BCError error = new BCError(apiClient.getResponse().getStatusCode(), "An error occured: " + apiClient.getResponse().getMessage());
          super.callback.onDidFailWithError(error);
        }
      } catch (Exception e) {
        final BCError error;
        // A failure before any response exists reports -1 instead of a status code.
        if (apiClient.getResponse() == null) {
          error = new BCError(-1, e.toString());
        } else {
          error = new BCError(apiClient.getResponse().getStatusCode(), e.toString());
        }
        super.callback.onDidFailWithError(error);
      }
    }

    return null;
  }
}
