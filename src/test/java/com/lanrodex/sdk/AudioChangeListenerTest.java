/*
 * Robolectric tests of AudioChangeListener's downmix setting, audio mode, communication-device
 * choice and retry on a mismatched device. Results are read back from the AudioManager shadow and
 * from the messages the engine binding logs under "Lanrodex engine". The listener is a
 * process-wide singleton, so each test first calls LanrodexSdk.initialize to give it the
 * application Context, and tearDown unregisters the route listeners so their callbacks do not
 * reach the next test.
 */
package com.lanrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import com.lanrodex.sdk.jni.VxaAudioProcessingMode;
import com.lanrodex.sdk.jni.VxaRenderRoute;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioChangeListenerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = app.getSystemService(AudioManager.class);
    private final ShadowAudioManager shadowAudioManager = shadowOf(audioManager);
    private final AudioChangeListener listener = AudioChangeListener.getInstance();

    @After
    public void tearDown() {
        listener.unregisterAudioRouteChangeListeners();
    }

    /**
     * Sets the meta-data string on the app's package info, or removes the bundle for null, then
     * initializes the SDK again and returns the last engine message, which the test expects to be
     * the downmix line.
     */
    private String downmixHeardFor(String metaData) {
        Bundle bundle = null;
        if (metaData != null) {
            bundle = new Bundle();
            bundle.putString("com.lanrodex.sdk.downmix_speakerphone_enabled", metaData);
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = bundle;
        LanrodexSdk.initialize(app);
        return EngineLog.lastMessage("Lanrodex engine");
    }

    @Test
    public void downmixFollowsMetaDataAndDevice() {
        // "false" is expected to give false, while an unparsable value such as "maybe" gives true
        // and an error on the listener's tag mentioning syntax errors.
        assertEquals("Downmix for speakerphone enabled: false", downmixHeardFor("false"));
        assertEquals("Downmix for speakerphone enabled: true", downmixHeardFor("maybe"));
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("Lanrodex AudioChangeListnr").stream()
            .filter(item -> item.msg.contains("syntax errors")).findFirst().get().type);

        // Once the brand is changed, no meta-data gives false, a value naming that brand after
        // false gives true, and false followed by other words gives false, so the result depends
        // on the brand as well as the text.
        ShadowBuild.setBrand("Oculus");
        assertEquals("Downmix for speakerphone enabled: false", downmixHeardFor(null));
        assertEquals("Downmix for speakerphone enabled: true", downmixHeardFor("false, Oculus"));
        assertEquals("Downmix for speakerphone enabled: false", downmixHeardFor("false,meta,quest"));
    }

    @Test
    public void audioModeFollowsProcessingMode() {
        LanrodexSdk.initialize(app);
        // Voice maps to MODE_IN_COMMUNICATION and Normal to MODE_NORMAL; null leaves the mode as
        // it was.
        listener.setAudioManagerMode(VxaAudioProcessingMode.Voice);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        listener.setAudioManagerMode(null);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        listener.setAudioManagerMode(VxaAudioProcessingMode.Normal);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    }

    @Test
    public void communicationDeviceIsTheAvailableDeviceOfTheRoute() {
        LanrodexSdk.initialize(app);
        // Only the earpiece and built-in speaker are offered, so Speakerphone is accepted while
        // Unknown and BluetoothSCO, which have no available device, return false.
        shadowAudioManager.setAvailableCommunicationDevices(List.of(
            device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));

        assertTrue(listener.setCommunicationDevice(VxaRenderRoute.Speakerphone));
        assertEquals(VxaRenderRoute.Speakerphone, listener.getCommunicationDevice());
        assertFalse(listener.setCommunicationDevice(VxaRenderRoute.Unknown));
        assertFalse(listener.setCommunicationDevice(VxaRenderRoute.BluetoothSCO));
        // Clearing must leave the AudioManager with no communication device.
        listener.clearCommunicationDevice();
        assertNull(audioManager.getCommunicationDevice());
    }

    @Test
    public void mismatchedCommunicationDeviceIsRetriedThreeTimesThenCleared() throws InterruptedException {
        LanrodexSdk.initialize(app);
        // The wired headset is available but not chosen; reporting it as the new communication
        // device imitates a change that disagrees with the chosen Speakerphone.
        AudioDeviceInfo wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        shadowAudioManager.setAvailableCommunicationDevices(List.of(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), wired));
        listener.registerAudioRouteChangeListeners();
        // The device callback reports once on registration, and so does the start-up thread.
        assertEquals(2, EngineLog.awaitRouteReports(2).size());
        assertTrue(listener.setCommunicationDevice(VxaRenderRoute.Speakerphone));

        // Each of the first three mismatches is expected to add one route report, taking the count
        // from 2 to 3, 4 and 5.
        for (int retry = 1; retry <= 3; retry++) {
            shadowAudioManager.callOnCommunicationDeviceChangedListeners(wired);
            assertEquals(2 + retry, EngineLog.awaitRouteReports(2 + retry).size());
        }
        // The fourth mismatch is expected to clear the communication device instead, with no sixth
        // report; the clear can come from another thread, so the loop polls up to 100 times, 100
        // ms apart.
        shadowAudioManager.callOnCommunicationDeviceChangedListeners(wired);
        for (int i = 0; i < 100 && audioManager.getCommunicationDevice() != null; i++) {
            Thread.sleep(100);
        }
        assertNull(audioManager.getCommunicationDevice());
        assertEquals(5, EngineLog.awaitRouteReports(5).size());
    }

    /**
     * Builds a device with only its type set; the other test classes import it.
     */
    static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }
}
