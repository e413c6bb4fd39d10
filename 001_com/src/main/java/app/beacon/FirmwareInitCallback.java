package app.beacon;

import com.valtenor.sdk.BCBeaconCommand;

/**
 * First stage of the chain: on the first response it writes the init vector, then waits for the
 * bulk stage.
 */
public class FirmwareInitCallback implements BCBeaconCommand.ResultCallback {
    public final BeaconFirmwareUpdateCommand command;

    public FirmwareInitCallback(BeaconFirmwareUpdateCommand cmd) {
        command    = cmd;
    }

    @Override
    public void onResult(Object response) {
        command.writeInitVector(command.iv);

        //continue with the bulk data once the init vector is written
        command.setBeaconCommandResultCallback(new FirmwareBulkCallback(this));

    }
}
