/*
 * Robolectric tests of SCO connection through AudioChangeListener, run with SDK_INT forced to API
 * 30 (R) and the BLUETOOTH permission granted before initialize. SDK_INT is a static field, so
 * tearDown puts the real value back or later tests would keep the forced level.
 */
package com.lanrodex.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioManager;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = app.getSystemService(AudioManager.class);
    private final AudioChangeListener listener = AudioChangeListener.getInstance();
    private final int sdkInt = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        LanrodexSdk.initialize(app);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
    }

    @Test
    public void scoIsConnectedWhenAvailableOffCall() {
        // With SCO available off call, connecting returns true and turns SCO on; disconnecting
        // turns it off again.
        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true);
        assertTrue(listener.connectBluetoothSCO());
        assertTrue(audioManager.isBluetoothScoOn());
        listener.disconnectBluetoothSCO();
        assertFalse(audioManager.isBluetoothScoOn());
    }

    @Test
    public void scoIsNotConnectedWhenUnavailableOrFromApi31() {
        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(false);
        assertFalse(listener.connectBluetoothSCO());

        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true);
        // From API 31 (S) connecting is expected to fail even though SCO is available, and SCO
        // must stay off.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S);
        assertFalse(listener.connectBluetoothSCO());
        assertFalse(audioManager.isBluetoothScoOn());
    }
}
