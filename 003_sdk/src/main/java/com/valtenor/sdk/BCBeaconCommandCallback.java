package com.valtenor.sdk;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Progress and completion callbacks for a beacon command. Within the command class, only
 * onDidUpdateProgress is called, through notifyProgress.
 */
public interface BCBeaconCommandCallback
{
    /**
     * Delegate methods - Called when a beacon command has finished.
     * Parameter error - the error of the command, if any.
     */
    void onDidComplete(BCError error);

    /**
     * Delegate methods - Called when a beacon command has status update.
     */
    void onDidUpdateStatus();

    /**
     * Delegate methods - Called when beacon command sends data to caller.
     * Parameter data - is a list of data buffers the beacon command wants to send to its caller.
     */
    void onDidResponseData(List<ByteBuffer> data);

    /**
     * Delegate methods - Called when beacon command has percentage updates.
     * Parameter percentageCompleted: the percentage that the command has completed
     * Parameter description: a description of the progress
     */
    void onDidUpdateProgress(int percentageCompleted, String description);
}
