/*
 * Fetches firmware by running a HexVersionOperation task on the shared thread pool and reports the
 * outcome to the operation's callback. setFirmwareHeaderFlag must be called before execute, since
 * execute copies the flag into the task's force-refresh setting. Success and failure both arrive
 * on firmwareCallback, which forwards them to the callback that execute stored.
 */
package app.beacon;

import android.os.AsyncTask;
import android.os.Bundle;

import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog;

public class HexFirmwareOperation extends GetObjectsOperation {

  public boolean firmwareHeaderFlag;

  public void setFirmwareHeaderFlag(boolean firmwareHeader) {
    firmwareHeaderFlag = firmwareHeader;
  }

  @Override
  public void execute(OperationCallback operationCallback) {

    BCLog.Log.d("BCGetHexFirmwareRequestOperation", "Executing operation %s", getType());
    // Stored before the task starts, because firmwareCallback reads it when the result arrives.
    callback = operationCallback;

    HexVersionOperation hexVersionOperation = new HexVersionOperation();
    hexVersionOperation.setForceRefresh(firmwareHeaderFlag);
    task = hexVersionOperation;

    ((GetObjectsTask) task).setUrl(buildUrl());

    // Results go to firmwareCallback, which converts them to bundle keys before calling the caller's
    // callback.
    task.setCallback(firmwareCallback);
    ((AsyncTask) task).executeOnExecutor(ThreadPools.executor, new Void[0]);

    return;
  }

  public interface FirmwareCallback extends StringResultListener {
    void onFirmwareReceived(int firmwareLength, byte[] downloadedHexBytes);
  }

  public StringResultListener firmwareCallback = new FirmwareCallback() {
    @Override
    public void onFirmwareReceived(int firmwareLength, byte[] downloadedHexBytes) {
      // The header length and downloaded bytes go under two fixed keys that callers read from the
      // success bundle.
      Bundle bundle = new Bundle();
      bundle.putInt("ValteNorSDK_EXTRA_FIRMWARE_HEADER_LEN", firmwareLength);
      bundle.putByteArray("ValteNorSDK_EXTRA_FIRMWARE_HEX_BYTES_ARRAY", downloadedHexBytes);
      callback.onOperationSuccess(HexFirmwareOperation.this, bundle);
    }

    @Override
    public void onDidFailWithError(BCError error) {
      callback.onOperationFailed(HexFirmwareOperation.this, error);
    }

    // Plain string results are ignored; only onFirmwareReceived and onDidFailWithError reach the
    // callback.
    @Override
    public void onResult(String jsonString) {

    }
  };
}
