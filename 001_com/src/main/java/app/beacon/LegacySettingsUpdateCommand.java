package app.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconApi;
import com.valtenor.sdk.BCBeaconCallback;
import com.valtenor.sdk.BCBeaconCommand;
import com.valtenor.sdk.BCBeaconInsights;
import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCBeaconLoudness;
import com.valtenor.sdk.BCBeaconMode;
import com.valtenor.sdk.BCBeaconRegion;
import com.valtenor.sdk.BCBeaconVersion;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.BCTargetSpeed;

/**
 * Legacy request to update/confirm settings for a beacon
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LegacySettingsUpdateCommand extends BCBeaconCommand {
    /**
     * Set when the latest version arrives, and read by every later write step and by
     * confirmVersion; while it is null the line callbacks do nothing.
     */
    public BCBeaconVersion beaconVersion;

    public LegacySettingsUpdateCommand(BCBeaconInternal beacon, String password) {
        super(beacon, password);
        // retryCount is inherited from BCBeaconCommand; this command sets it to 5.
        retryCount = 5;
    }

    public static BCBeaconVersion getBeaconVersion(LegacySettingsUpdateCommand command) {
        return command.beaconVersion;
    }

    /**
     * Stores the version on the given command and returns that same value, so a call can be used
     * as an expression.
     */
    public static BCBeaconVersion setBeaconVersion(LegacySettingsUpdateCommand command, BCBeaconVersion version) {
        command.beaconVersion = version;
        return version;
    }

    public void requestLatestVersion() {
        ((BCBeaconApi)mBeacon).getLatestBeaconVersion(beaconCallback);
    }

    @Override
    public void prepareForConnection() {
        // The version request goes out before the state changes; the rest of the command is driven
        // by beaconCallback.onDidGetLatestBeaconVersion.
        requestLatestVersion();
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
    }

    /**
     * The result callback for the line 3 version write, which finishes the command and confirms the version.
     */
    public BCBeaconCommand.ResultCallback confirmationCallback = new BCBeaconCommand.ResultCallback(){
        @Override
        public void onResult(Object result) {
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic)result;
            if(ch != null && ch.getUuid().compareTo(CH_UUID_CONTROL) == 0){
                // request success completion
                mState = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
                setOverallProgress(90, "Comfirming...");
                // The Bluetooth link is closed before confirmVersion, so the remaining steps go
                // through the API only; the state is FINISHED from here, but finish() itself is
                // called later, in onDidRefreshBeacon.
                disconnect();

                confirmVersion();

                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "finish successful");
            }
            else{
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "callbackWriteVersionLine3 is with wrong char");
            }

        }
    };

    /**
     * Writes the line 3 version info once line 2 has been written.
     */
    public BCBeaconCommand.ResultCallback line3Callback = new BCBeaconCommand.ResultCallback(){
        @Override
        public void onResult(Object result) {
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic)result;
            if(ch != null && ch.getUuid().compareTo(CH_UUID_CONTROL) == 0){
                // With no stored version the result is dropped without logging: nothing is written
                // and no next callback is set, so the chain stops here.
                if(getBeaconVersion(LegacySettingsUpdateCommand.this)!=null) {
                    setOverallProgress(80, "Writing 3...");
                    // Only the low 8 bits of the version number are written; for example, version
                    // 300 becomes the byte 44 (300 - 256), while confirmVersion later sends the
                    // full 300.
                    writeVersionLine3(Integer.valueOf(getBeaconVersion(LegacySettingsUpdateCommand.this).getVersion()).byteValue());
                    setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_VERSION);
                    // The result of this write goes to confirmationCallback, which ends the
                    // Bluetooth part.
                    setBeaconCommandResultCallback(confirmationCallback);

                    BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "write line3 version");
                }
            }
            else{
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "callbackWriteVersionLine2 is with wrong char");
            }
        }
    };

    /**
     * Writes the line 2 UUID once line 1 has been written.
     */
    public BCBeaconCommand.ResultCallback line2Callback = new BCBeaconCommand.ResultCallback(){
        @Override
        public void onResult(Object result) {
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic)result;
            if(ch != null && ch.getUuid().compareTo(CH_UUID_CONTROL) == 0){
                if(getBeaconVersion(LegacySettingsUpdateCommand.this)!=null) {
                    setOverallProgress(70, "Writing 2...");
                    String proximityUUID = "00000000-0000-0000-0000-000000000000";
                    if(!BleUtils.isNullOrBlank(getBeaconVersion(LegacySettingsUpdateCommand.this).getProximityUUID())){
                        proximityUUID = getBeaconVersion(LegacySettingsUpdateCommand.this).getProximityUUID();
                    }
                    writeVersionLine2(proximityUUID);
                    setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_UUID);
                    setBeaconCommandResultCallback(line3Callback);

                    BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "write line2 uuid");
                }
            }
            else{
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "callbackWriteVersionLine1 is with wrong char");
            }
        }
    };

    /**
     * Writes the line 1 control data once the login has succeeded.
     */
    public BCBeaconCommand.ResultCallback line1Callback = new BCBeaconCommand.ResultCallback(){
        @Override
        public void onResult(Object result) {
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic)result;
            // A successful login is reported on the MILK characteristic rather than the control
            // one; only a non-null result with another UUID is rejected, so a null result goes on
            // to the write.
            if(ch != null && ch.getUuid().compareTo(CH_UUID_MILK) != 0){
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "callbackLoginSuccess is with wrong char");
                return;
            }

            if(getBeaconVersion(LegacySettingsUpdateCommand.this)!=null) {
                setOverallProgress(60, "Writing 1...");
                // Defaults used when the version leaves a field null: minor and major 0, privacy
                // duration 1440.
                int minor = 0, major = 0, privacy = 1440;
                // measured power used when neither the version nor its loudness provides one
                byte mP1m = -80;

                if(getBeaconVersion(LegacySettingsUpdateCommand.this).getMinor()!=null){
                    minor = getBeaconVersion(LegacySettingsUpdateCommand.this).getMinor();
                }
                if(getBeaconVersion(LegacySettingsUpdateCommand.this).getMajor()!=null){
                    major = getBeaconVersion(LegacySettingsUpdateCommand.this).getMajor();
                }
                // Measured power comes from the version itself first, then from its loudness, and
                // otherwise stays -80; for example, a null version value with a loudness measured
                // power of -72 writes -72. byteValue and the byte cast keep only the low 8 bits.
                if(getBeaconVersion(LegacySettingsUpdateCommand.this).getMeasuredPowerAt1Meter()!=null){
                    mP1m = getBeaconVersion(LegacySettingsUpdateCommand.this).getMeasuredPowerAt1Meter().byteValue();
                }
                else if(getBeaconVersion(LegacySettingsUpdateCommand.this).getBeaconLoudness()!=null){
                    mP1m = (byte)getBeaconVersion(LegacySettingsUpdateCommand.this).getBeaconLoudness().getMeasuredPowerAt1Meter();
                }
                if(getBeaconVersion(LegacySettingsUpdateCommand.this).getPrivacyDuration()!=null) {
                    privacy = getBeaconVersion(LegacySettingsUpdateCommand.this).getPrivacyDuration();
                }
                // Line 1 needs the loudness, target speed and mode; a version missing any of them
                // fails the command.
                if(getBeaconVersion(LegacySettingsUpdateCommand.this).getBeaconLoudness()==null || getBeaconVersion(LegacySettingsUpdateCommand.this).getTargetSpeed()==null || getBeaconVersion(LegacySettingsUpdateCommand.this).getBeaconMode()==null){
                    failedWithErrorDescription("The latest version has no loudness, target speed or mode.");
                    return;
                }
                // The loudness level and mode ID are cast to byte, so values outside -128..127
                // wrap around; the target speed is passed as milliseconds unchanged.
                writeVersionLine1((byte)getBeaconVersion(LegacySettingsUpdateCommand.this).getBeaconLoudness().getLevel(),
                        getBeaconVersion(LegacySettingsUpdateCommand.this).getTargetSpeed().getMilliseconds(),
                        mP1m,
                        (byte)getBeaconVersion(LegacySettingsUpdateCommand.this).getBeaconMode().getBeaconModeID(),
                        major,
                        minor,
                        privacy
                );

                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_CONTROL_DATA);
                setBeaconCommandResultCallback(line2Callback);
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "write line1 control data");
            }
        }
    };

    /**
     * The result callback for connection, which starts the login.
     */
    public BCBeaconCommand.ResultCallback connectedCallback = new BCBeaconCommand.ResultCallback(){

        @Override
        public void onResult(Object result) {
            // start login
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
            setOverallProgress(20, "Writing 0...");

            BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "start to login...");

            // login reports its result to line1Callback, where the write sequence begins; the
            // connection result itself is not inspected here.
            login(line1Callback);
        }
    };


    /**
     * Receives the API replies for this command; only the latest-version, confirm, refresh and
     * error methods act, and the others are empty.
     */
    public BCBeaconCallback beaconCallback = new BCBeaconCallback() {
        @Override
        public void onDidLoadBeaconInsights(BCBeaconInsights insights) {

        }

        @Override
        public void onDidGetBeaconVersion(BCBeaconVersion beaconVersion) {

        }

        @Override
        public void onDidGetLatestBeaconVersion(BCBeaconVersion beaconVersion) {
            // The version has to be stored before connect so that the line callbacks can read it.
            setBeaconVersion(LegacySettingsUpdateCommand.this, beaconVersion);
            setOverallProgress(10, "Retrieved.");

            connect();
            setBeaconCommandResultCallback(connectedCallback);
        }

        @Override
        public void onDidGetBeaconModes(BCBeaconMode[] beaconModes) {

        }

        @Override
        public void onDidConfirmBeaconVersion() {
            ((BCBeaconApi)mBeacon).refreshBeacon(beaconCallback);
            // The reply to the refresh request, onDidRefreshBeacon, is what finally calls
            // finish(); the shared region manager's cache is reset at this point.
            ServiceLocator.getInstance().getBeaconRegionManager().resetCache();
            BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "update comfirmed");
        }

        @Override
        public void onDidRefreshBeacon() {
            finish();
            BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "refresh beacon done");
        }

        @Override
        public void onDidGetBeaconRegions(BCBeaconRegion[] beaconRegions) {

        }

        @Override
        public void onDidUpdateBeacon() {

        }

        @Override
        public void onDidGetLatestBeacon(BCBeacon beacon) {

        }

        @Override
        public void onDidGetBeaconLoudnesses(BCBeaconLoudness[] status) {

        }

        @Override
        public void onDidGetTargetSpeeds(BCTargetSpeed[] targetSpeeds) {

        }

        @Override
        public void onDidUpdateMeasurementData(BCBeacon beacon) {

        }

        @Override
        public void onDidFailWithError(BCError error) {
            // Any API failure in the chain, whether fetching the version, confirming or
            // refreshing, fails the whole command.
            failedWithError(error);
        }
    };

    public void confirmVersion(){
        // Does nothing when the beacon or the version is missing; in that case no confirmation,
        // refresh or finish follows from this path.
        if(mBeacon!=null && beaconVersion !=null){
            ((BCBeaconApi)mBeacon).confirmBeaconVersion(beaconVersion.getVersion(), beaconCallback);
            BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "send confirmation beaconid %s new beaconid %s,new version %d", ((BCBeaconApi)mBeacon).id, beaconVersion.getBeaconID(), beaconVersion.getVersion());
        }
    }
}
