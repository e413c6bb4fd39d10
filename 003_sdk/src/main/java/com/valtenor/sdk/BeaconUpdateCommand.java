/*
 * Pushes the server's latest settings version onto a beacon over a connection, then confirms that
 * version with the server. prepareForConnection asks the beacon for its latest version. The
 * callback stores it, connects and installs connectedHandler. Each response handler then issues
 * one write, sets the command state and installs the next handler, in the order water-level read,
 * control data, UUID, version byte, finish. finishHandler2 disconnects and sends the confirmation;
 * the confirmation callback refreshes the beacon, the refresh callback finishes the command, and
 * an error callback fails it.
 */
package com.valtenor.sdk;

class BeaconUpdateCommand extends BCBeaconCommand {
	public BeaconUpdateCommand(BCBeacon beacon, String peripheralIdentifier) {
		super(beacon, peripheralIdentifier);
		this.commandTag = 5;
	}
	/**
	 * Null until onDidGetLatestBeaconVersion fills it. Every write handler and sendConfirmation
	 * check it and do nothing when it is null, so no write is issued and no next handler is
	 * installed.
	 */
	private BCBeaconVersion latestVersion;

	public void requestLatestBeaconVersion() {
		this.beacon.getLatestBeaconVersion(this.beaconCallback);
	}

	/**
	 * Starts the chain. The version request answers through beaconCallback, which drives every
	 * later step.
	 */
	@Override
	public void prepareForConnection() {
		this.requestLatestBeaconVersion();
		this.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);

	}
	/**
	 * Sends the stored version number to the server. It is skipped when the beacon or the version
	 * is missing; onDidConfirmBeaconVersion then never runs, so finish is not reached from this
	 * path.
	 */
	public void sendConfirmation() {
		if ((this.beacon != null) && (this.latestVersion != null)){
			this.beacon.confirmBeaconVersion(this.latestVersion.getVersion(), this.beaconCallback);
			BCLog.Log.d("BCBeaconSettingsUpdateCommand", "send confirmation beaconid " + this.beacon.id + " new beaconid" + this.latestVersion.getBeaconID() +",new version " + this.latestVersion.getVersion().intValue());
		}
	}
	
	/**
	 * Last handler in the chain, run on the response to the version write. It marks the command
	 * finished and asks the beacon to rediscover its peripheral. It disconnects before confirming
	 * with the server.
	 */
	BCBeaconCommand.ResponseHandler finishHandler2 = new BCBeaconCommand.ResponseHandler() {
		@Override
		public void handle(Object response) {
			BeaconUpdateCommand.this.state = BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
			BeaconUpdateCommand.this.notifyProgress(90, "Comfirming");
			BeaconUpdateCommand.this.beacon.needsToRediscoverPeripheral();
			BeaconUpdateCommand.this.disconnect();
			BeaconUpdateCommand.this.sendConfirmation();
			BCLog.Log.d("BCBeaconSettingsUpdateCommand", "finish successful");
		}
	};

	BCBeaconCommand.ResponseHandler writeVersionHandler = new BCBeaconCommand.ResponseHandler() {
		@Override
		public void handle(Object response) {
			if(BeaconUpdateCommand.this.latestVersion!=null){
				BeaconUpdateCommand.this.notifyProgress(80, "Writing 3");
				// Only the low 8 bits of the version survive. A version of 300 is written as 44,
				// since 300 is 0x12C and byteValue keeps 0x2C.
				BeaconUpdateCommand.this.writeVersionLine3(Integer.valueOf(BeaconUpdateCommand.this.latestVersion.getVersion().intValue()).byteValue());
				BeaconUpdateCommand.this.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_VERSION);			
				BeaconUpdateCommand.this.setResponseHandler(finishHandler2);	
				BCLog.Log.d("BCBeaconSettingsUpdateCommand", "write line3 version");
			}
			
			
		}
	};
	/**
	 * Runs on the response to the control-data write. It writes the proximity UUID and installs
	 * writeVersionHandler for the next response.
	 */
	BCBeaconCommand.ResponseHandler writeUuidHandler = new BCBeaconCommand.ResponseHandler() {
		@Override
		public void handle(Object response) {
			
			if(BeaconUpdateCommand.this.latestVersion!=null) {
				
				BeaconUpdateCommand.this.notifyProgress(70, "Writing 2");
				// Default written when Strings.isBlank reports the version's proximity UUID as
				// blank.
				String uuid = "00000000-0000-0000-0000-000000000000";			
				if(!Strings.isBlank(BeaconUpdateCommand.this.latestVersion.getProximityUUID())){

					uuid = BeaconUpdateCommand.this.latestVersion.getProximityUUID();
				}
				BeaconUpdateCommand.this.writeUuid(uuid);
				BeaconUpdateCommand.this.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_UUID);			
				BeaconUpdateCommand.this.setResponseHandler(writeVersionHandler);
				BCLog.Log.d("BCBeaconSettingsUpdateCommand", "write line2 uuid");
			}
		}
	};
	
	/**
	 * Runs after the water-level read. It builds the composite control write from the version and
	 * falls back to a default for each optional field.
	 */
	BCBeaconCommand.ResponseHandler writeControlDataHandler = new BCBeaconCommand.ResponseHandler() {
		@Override
		public void handle(Object response) {
			
			if(BeaconUpdateCommand.this.latestVersion!=null) {
				
				BeaconUpdateCommand.this.notifyProgress(60, "Writing 1");
				int major = 0;
				int minor = 0;
				// Defaults used when the version leaves the matching field null; major and minor
				// fall back to 0.
				byte power = -80;
				int privacyDuration = 0x5A0;			
				if(BeaconUpdateCommand.this.latestVersion.getMinor()!=null){

					minor = BeaconUpdateCommand.this.latestVersion.getMinor();
				}
				if(BeaconUpdateCommand.this.latestVersion.getMajor()!=null){

					major = BeaconUpdateCommand.this.latestVersion.getMajor();
				}
				// Power is taken from the version's own measured power, then from the loudness
				// object's measured power, then the -80 default. A version with no measured power
				// but a loudness reporting -59 writes -59.
				if(BeaconUpdateCommand.this.latestVersion.getMeasuredPowerAt1Meter()==null){

					if(BeaconUpdateCommand.this.latestVersion.getBeaconLoudness()!=null){

						power = (byte)BeaconUpdateCommand.this.latestVersion.getBeaconLoudness().getMeasuredPowerAt1Meter();
					}

				}else{
					power = BeaconUpdateCommand.this.latestVersion.getMeasuredPowerAt1Meter().byteValue();
				}
				
				if(BeaconUpdateCommand.this.latestVersion.getPrivacyDuration()!=null){

					privacyDuration = BeaconUpdateCommand.this.latestVersion.getPrivacyDuration();
				}
				// A version missing the loudness, target speed or beacon mode fails the command.
				// Loudness level and mode ID are cut to one byte.
				if(BeaconUpdateCommand.this.latestVersion.getBeaconLoudness()==null || BeaconUpdateCommand.this.latestVersion.getTargetSpeed()==null || BeaconUpdateCommand.this.latestVersion.getBeaconMode()==null){
					BeaconUpdateCommand.this.failWithMessage("The latest version has no loudness, target speed or mode.");
					return;
				}
				BeaconUpdateCommand.this.writeCompositeData((byte)BeaconUpdateCommand.this.latestVersion.getBeaconLoudness().getLevel(),
						BeaconUpdateCommand.this.latestVersion.getTargetSpeed().getMilliseconds(), power, (byte)BeaconUpdateCommand.this.latestVersion.getBeaconMode().getBeaconModeID(), major, minor, privacyDuration );
				BeaconUpdateCommand.this.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_CONTROL_DATA);			
				// Reached only when all three required fields are present. The failure path above
				// installs no further handler.
				BeaconUpdateCommand.this.setResponseHandler(writeUuidHandler);
				BCLog.Log.d("BCBeaconSettingsUpdateCommand", "write line1 control data");
			}
		}
	};
	
	/**
	 * Installed once connect is called. On the connection response it reads the water level and
	 * passes writeControlDataHandler as that read's handler.
	 */
	BCBeaconCommand.ResponseHandler connectedHandler = new BCBeaconCommand.ResponseHandler() {
		@Override
		public void handle(Object response) {
			
			BeaconUpdateCommand.this.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);   
			BeaconUpdateCommand.this.notifyProgress(20, "Writing 0");
			BeaconUpdateCommand.this.readWaterLevel(writeControlDataHandler);

		
		}
	};

	/**
	 * Server callbacks for this command. Only the latest-version, confirmation, refresh and error
	 * callbacks act; the rest are ignored.
	 */
	private BCBeaconCallback beaconCallback = new BCBeaconCallback() {
		@Override
		public void onDidGetBeaconVersion(BCBeaconVersion beaconVersion) {
			//Do nothing
		}

		@Override
		public void onDidLoadBeaconInsights(BCBeaconInsights insights) {
			//Do nothing
		}

		// Stores the version before connecting so the write handlers can read it.
		@Override
		public void onDidGetLatestBeaconVersion(BCBeaconVersion latestVersion) {
			BeaconUpdateCommand.this.latestVersion = latestVersion;
			BeaconUpdateCommand.this.notifyProgress(10, "Retrieved");
			BeaconUpdateCommand.this.connect();
			BeaconUpdateCommand.this.setResponseHandler(connectedHandler);
		}
		
		@Override
		public void onDidUpdateBeacon() {
		//Do nothing
		}		

		// The confirmation succeeded, so the beacon is refreshed from the server before the
		// command finishes.
		@Override
		public void onDidConfirmBeaconVersion() {

			BeaconUpdateCommand.this.beacon.refreshBeacon(beaconCallback);
			BCLog.Log.d("BCBeaconSettingsUpdateCommand", "update comfirmed");
		}

		@Override
		public void onDidRefreshBeacon() {
			BCLog.Log.d("BCBeaconSettingsUpdateCommand", "refresh beacon done");

			BeaconUpdateCommand.this.finish();
		}

		@Override
		public void onDidGetLatestBeacon(BCBeacon beacon) {
			//Do nothing
		}

		// A server error anywhere along the chain fails the command with that error.
		@Override
		public void onDidFailWithError(BCError ex) {
								
			BeaconUpdateCommand.this.fail(ex);
		}
	};

}
