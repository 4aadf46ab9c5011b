/*
 * Robolectric tests of what AudioChangeListener reports to the engine: route lists on
 * output-device changes, Bluetooth routes held back until permission is granted, and logging of
 * recording changes, each ending on unregistration. Reports are read from the engine log with
 * EngineLog, which polls because one first report comes from a separate start-up thread.
 */
package com.lanrodex.sdk;

import static com.lanrodex.sdk.AudioChangeListenerTest.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioRoutesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAudioManager shadowAudioManager = shadowOf(app.getSystemService(AudioManager.class));
    private final AudioChangeListener listener = AudioChangeListener.getInstance();

    @Before
    public void setUp() {
        LanrodexSdk.initialize(app);
    }

    @After
    public void tearDown() {
        listener.unregisterAudioRouteChangeListeners();
    }

    /**
     * Reports are in log order, so the last element is the newest route list; the list must not be
     * empty.
     */
    private static String lastOf(List<String> reports) {
        return reports.get(reports.size() - 1);
    }

    @Test
    public void outputRoutesAreReportedUntilUnregistered() throws InterruptedException {
        AudioDeviceInfo wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        shadowAudioManager.setOutputDevices(List.of(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), wired));
        listener.registerAudioRouteChangeListeners();
        // The device callback reports once on registration, and so does the start-up thread.
        assertEquals("[Speakerphone, Wired]", lastOf(EngineLog.awaitRouteReports(2)));

        // The true argument fires the device callbacks, so each add or remove brings one full
        // report: 3 after the USB headset is added, 4 after the wired one is removed.
        shadowAudioManager.addOutputDevice(device(AudioDeviceInfo.TYPE_USB_HEADSET), true);
        assertEquals("[Speakerphone, Wired, USB]", lastOf(EngineLog.awaitRouteReports(3)));
        shadowAudioManager.removeOutputDevice(wired, true);
        assertEquals("[Speakerphone, USB]", lastOf(EngineLog.awaitRouteReports(4)));

        // After unregistering, adding the wired headset back must bring no fifth report, which
        // would fail the size check.
        listener.unregisterAudioRouteChangeListeners();
        shadowAudioManager.addOutputDevice(wired, true);
        assertEquals(4, EngineLog.awaitRouteReports(4).size());
    }

    @Test
    public void bluetoothRoutesAreWithheldUntilPermissionIsGranted() throws InterruptedException {
        // Without BLUETOOTH_CONNECT only the A2DP route is expected; granting the permission
        // should bring a third report that includes SCO.
        shadowAudioManager.setOutputDevices(List.of(
            device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)));
        listener.registerAudioRouteChangeListeners();
        assertEquals("[BluetoothA2DP]", lastOf(EngineLog.awaitRouteReports(2)));

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("[BluetoothSCO, BluetoothA2DP]", lastOf(EngineLog.awaitRouteReports(3)));
    }

    @Test
    public void recordingChangesAreLoggedWhileRegistered() {
        listener.registerAudioRouteChangeListeners();
        // Session 7 records from VOICE_COMMUNICATION in this app; the true argument notifies the
        // recording callback, which logs a count line and, from API 29, one silenced line.
        shadowAudioManager.setActiveRecordingConfigurations(List.of(shadowAudioManager.createActiveRecordingConfiguration(
            7, MediaRecorder.AudioSource.VOICE_COMMUNICATION, app.getPackageName())), true);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Lanrodex RecordingCallbk");
        assertEquals("Active recordings changed, 1 active.", logs.get(0).msg);
        assertTrue(logs.get(1).msg.endsWith(" is not silenced by the system."));

        // Once unregistered, clearing the recordings must add no line to the two from before.
        listener.unregisterAudioRouteChangeListeners();
        shadowAudioManager.setActiveRecordingConfigurations(List.of(), true);
        assertEquals(2, ShadowLog.getLogsForTag("Lanrodex RecordingCallbk").size());
    }
}
