/*
 * Listener for commands run on a beacon: progress reports carry a PROGRESS_TYPE code, a percentage
 * and a message, responses arrive as byte buffers, and completion carries a BCError.
 */
package com.valtenor.sdk;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Beacon command callback interface.
 */
public interface BCBeaconCommandCallback {

    int PROGRESS_TYPE_OVERALL = 256;
    int PROGRESS_TYPE_FIRMWARE = 257;
    int PROGRESS_TYPE_DATA_TX = 258;
    int PROGRESS_TYPE_DATA_RX = 259;

    void onDidComplete(BCError error);
    void onDidUpdateProgress(int progressType, int percentage, String statusMessage);
    void onDidUpdateStatus();
    void onDidResponseData(List<ByteBuffer> byteBuffers);
}
