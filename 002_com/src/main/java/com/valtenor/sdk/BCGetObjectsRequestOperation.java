/*
 * Fetches one beacon or one site record from the remote API and delivers it to a caller's handler
 * as a parcelable. A static factory sets the operation type, resource path and identifier, then
 * doOperation starts a BCGetOperation that replies to the private responseHandler on the main
 * looper. Errors (what 28) are passed through unchanged. A success (what 29) is parsed with a
 * shared, lazily built Gson, stamped with the sync time, and sent on as a new message 29.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

class BCGetObjectsRequestOperation extends BCOperation {
    private String bluetoothAddress;
    private String siteID;
    private BCGetOperation getOperation;
    private Handler operationHandler;
    /**
     * Shared by all instances and built on the first successful reply; handleMessage runs on the
     * main looper, so the build happens on that thread.
     */
    private static Gson gson;

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public void setBluetoothAddress(String value) {
        bluetoothAddress = value;
    }

    public String getSiteID() {
        return siteID;
    }

    public void setSiteID(String value) {
        siteID = value;
    }

    public Handler getOperationHandler() {
        return operationHandler;
    }

    public void setOperationHandler(Handler value) {
        operationHandler = value;
    }

    // CONSTRUCTOR
    public BCGetObjectsRequestOperation() {
        super();
    }


    /**
     * Throws NullPointerException for a null address; for "AA:BB" the resource path becomes
     * "beacons/AA:BB", which doOperation appends to the base URL.
     */
    public static BCGetObjectsRequestOperation operationForCachingBeaconWithBluetoothAddress(String bluetoothAddress) {
        Preconditions.checkNotNull(bluetoothAddress);

        BCGetObjectsRequestOperation operation = new BCGetObjectsRequestOperation();

        operation.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS);
        operation.setResourcePath(new StringBuilder().append("beacons/").append(bluetoothAddress).toString());
        operation.setBluetoothAddress(bluetoothAddress);

        Log.d("BCGetObjectsRequestOperation", new StringBuilder().append("PRO for BeaconWithBluetoothAddress ").append(operation.getBluetoothAddress()).toString());

        return operation;
    }

    /**
     * Same as the beacon factory but for sites: siteID "42" gives the path "sites/42" and the
     * site-caching type that handleMessage branches on.
     */
    public static BCGetObjectsRequestOperation operationForCachingSiteWithSiteID(String siteID) {
        Preconditions.checkNotNull(siteID);

        BCGetObjectsRequestOperation operation = new BCGetObjectsRequestOperation();

        operation.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID);
        operation.setResourcePath(new StringBuilder().append("sites/").append(siteID).toString());
        operation.setSiteID(siteID);

        Log.d("BCGetObjectsRequestOperation", new StringBuilder().append("PRO for SiteWithSiteID ").append(operation.getSiteID()).toString());


        return operation;
    }

    @Override
    public void doOperation(Handler operationHandler) {
        // Saved before the fetch starts so the reply handler can read it through
        // getOperationHandler. A fresh BCGetOperation is made on each call, and the base URL and
        // path are passed as its two execute arguments in that order.
        this.operationHandler = operationHandler;
        getOperation = new BCGetOperation();
        getOperation.setOperationHandler(responseHandler);
        getOperation.execute(BCInstanceProvider.getInstance().getSharedObjectManager().getBaseUrl(), getResourcePath());
    }

    @Override
    public synchronized void cancelOperation() {
        // Cancelling the task only suppresses the success message inside BCGetOperation; its error
        // messages are still sent.
        getOperation.cancel(true);
    }

    /**
     * Initialized with the object under construction and handed to BCGetOperation as its target,
     * so every reply from the fetch lands here.
     */
    private final BCHandler<BCGetObjectsRequestOperation> responseHandler = new BCHandler<BCGetObjectsRequestOperation>(this) {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void handleMessage(Message inputMessage) {
            BCGetObjectsRequestOperation operation = mReference.get();
            if (operation == null) {
                //The operation was garbage collected.
                return;
            }

            Bundle messageData = inputMessage.getData();
            switch (inputMessage.what) {
                // What 28 carries: the error bundle from BCGetOperation, with the string under
                // "ValteNorSDK_ERROR".
                case 28:
                    // error: forward it unchanged to the operation's handler
                    Message clientMessage = Message.obtain(inputMessage);
                    clientMessage.setTarget(operation.getOperationHandler());
                    clientMessage.sendToTarget();
                    break;
                case 29:
                    // Parses the JSON text that BCGetOperation sent; its root must be an object
                    // holding a "beacon" or "site" member.
                    String jsonString = messageData.getString("ValteNorSDK_JSON_DATA");
                    JsonElement jelement = new JsonParser().parse(jsonString);
                    JsonObject jsonData = jelement.getAsJsonObject();


                    if (gson == null) {
                        Set<Class<?>> classesToExclude = new HashSet<>();
                        classesToExclude.add(BCHandler.class);
                        ExclusionStrategy strategy = new ExclusionUtils(classesToExclude);
                        // The exclusion strategy is built from a set holding only BCHandler, and
                        // Date gets both the serializer and the deserializer from
                        // SerializationUtils.
                        gson = new GsonBuilder()
                                .setExclusionStrategies(strategy)
                                .registerTypeAdapter(Date.class, SerializationUtils.dateSerializer)
                                .registerTypeAdapter(Date.class, SerializationUtils.dateDeserializer)
                                .create();
                    }
                    Bundle bundle = new Bundle();

                    if (operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                        BCBeacon beacon = gson.fromJson(jsonData.get("beacon"), BCBeacon.class);
                        // The fetch time is stamped locally and the beacon is marked as synced
                        // before it is handed on.
                        beacon.setSyncedAt(new Date());
                        beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                        bundle.putParcelable("ValteNorSDK_BEACON", beacon);
                    } else if (operation.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                        BCSite site = gson.fromJson(jsonData.get("site"), BCSite.class);
                        site.setSyncedAt(new Date());
                        // Sites only get the sync time; no sync status is set on them.
                        bundle.putParcelable("ValteNorSDK_SITE", site);

                    }

                    // Sent even when the operation type matched neither branch, in which case the
                    // bundle is empty.
                    Message responseMessage = Message.obtain(operation.getOperationHandler(), 29);
                    responseMessage.setData(bundle);
                    responseMessage.sendToTarget();
                    break;
            }
        }
    };

}
