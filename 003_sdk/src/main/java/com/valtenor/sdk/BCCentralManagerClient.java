package com.valtenor.sdk;

import android.app.Service;
import android.os.Binder;

/**
 * Abstract, so clients bind to a concrete subclass.
 */
abstract class BCCentralManagerClient extends Service {
    /**
     * Return own instance of service in order that clients (an Activity) can access public methods/variables in order to communicate between the Activity and Service.
     */
    public class LocalBinder extends Binder {
        private BCCentralManagerClient service;

        public LocalBinder() {
            // An inner class captures its enclosing service, so each binder always hands back the
            // exact service instance that created it.
            this.service = BCCentralManagerClient.this;
        }

        public BCCentralManagerClient getService() {
            return this.service;
        }


    }

}
