/*
 * Checks four behaviours under Robolectric. The SDK's installation identifier must survive
 * clearing the ServiceLocator, and a device identifier that is set must read back unchanged. The
 * medium scanner log level must let medium-tagged SDK output through while the more detailed tag
 * stays silent. Encrypted strings must decrypt only under the alias that made them, and only when
 * unaltered. The second test installs the in-memory key store provider before its first encryption
 * call.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import app.beacon.ServiceLocator;

import com.valtenor.stubs.AndroidKeyStoreProvider;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Identifiers kept in preferences, strings encrypted with keys of the key store, log levels. */
@RunWith(RobolectricTestRunner.class)
public class IdentityTest {

    @Test
    public void identifiersStayStableAndLogLevelsGovernOutput() {
        Application app = RuntimeEnvironment.getApplication();
        String installationId = ValteNorSDK.getInstallationIdentifier(app);
        assertNotNull(installationId);
        // Clearing the locator drops the objects it holds, so an equal identifier afterwards shows
        // the value is not kept only in those objects.
        ServiceLocator.getInstance().clear();
        assertEquals(installationId, ValteNorSDK.getInstallationIdentifier(app));
        ValteNorSDK.setDeviceIdentifier(app, "device-7");
        assertEquals("device-7", ValteNorSDK.getDeviceIdentifier(app));

        BCLogManager.getInstance().setLogLevel(BCLogManager.BC_LOG_TYPE_SCANNER, BCLogManager.BC_LOG_LEVEL_MEDIUM);
        ValteNorSDK.didEnterForeground();
        ValteNorSDK.isBluetoothEnabled();
        // Log tags join a level name to the class name: at the medium level these calls log under
        // the medium tag, and nothing appears under the "More" tag.
        assertFalse(ShadowLog.getLogsForTag("ValteNorMedium_ValteNorSDK").isEmpty());
        assertEquals(0, ShadowLog.getLogsForTag("ValteNorMore_ValteNorSDK").size());
    }

    @Test
    public void stringsRoundTripUnderTheirOwnAliasOnly() {
        // Security.addProvider returns -1 without adding when a provider of that name is already
        // installed, so the old one is removed first to make sure this provider is the one used.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        Application app = RuntimeEnvironment.getApplication();
        String first = ValteNorSDK.encryptString(app, "alias-1", "first secret");
        String second = ValteNorSDK.encryptString(app, "alias-2", "second secret");
        assertNotEquals("first secret", first);
        assertEquals("first secret", ValteNorSDK.decryptString(app, "alias-1", first));
        assertEquals("second secret", ValteNorSDK.decryptString(app, "alias-2", second));
        // Decrypting with the other alias's key gives null rather than wrong text, and so does a
        // ciphertext whose last four characters were replaced.
        assertEquals(null, ValteNorSDK.decryptString(app, "alias-2", first));
        assertEquals(null, ValteNorSDK.decryptString(app, "alias-1", first.substring(0, first.length() - 4) + "AAAA"));
    }
}
