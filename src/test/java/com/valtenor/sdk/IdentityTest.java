package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import app.beacon.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 20: identifiers kept in preferences, log levels. */
@RunWith(RobolectricTestRunner.class)
public class IdentityTest {

    @Test
    public void identifiersStayStableAndLogLevelsGovernOutput() {
        Application app = RuntimeEnvironment.getApplication();
        String installationId = ValteNorSDK.getInstallationIdentifier(app);
        assertNotNull(installationId);
        ServiceLocator.getInstance().clear();
        assertEquals(installationId, ValteNorSDK.getInstallationIdentifier(app));
        ValteNorSDK.setDeviceIdentifier(app, "device-7");
        assertEquals("device-7", ValteNorSDK.getDeviceIdentifier(app));

        BCLogManager.getInstance().setLogLevel(BCLogManager.BC_LOG_TYPE_SCANNER, BCLogManager.BC_LOG_LEVEL_MEDIUM);
        ValteNorSDK.didEnterForeground();
        ValteNorSDK.isBluetoothEnabled();
        assertFalse(ShadowLog.getLogsForTag("ValteNorMedium_ValteNorSDK").isEmpty());
        assertEquals(0, ShadowLog.getLogsForTag("ValteNorMore_ValteNorSDK").size());
    }
}
