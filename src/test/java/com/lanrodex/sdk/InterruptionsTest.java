/*
 * Robolectric tests that a simulated call end and an activity resume put back the intended mode
 * and speakerphone state, until the interruption listener is unregistered. setUp registers that
 * listener after initialize; tearDown unregisters it and restores SDK_INT, which one test forces
 * to API 30.
 */
package com.lanrodex.sdk;

import static com.lanrodex.sdk.AudioChangeListenerTest.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lanrodex.sdk.jni.VxaAudioProcessingMode;
import com.lanrodex.sdk.jni.VxaRenderRoute;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterruptionsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = app.getSystemService(AudioManager.class);
    private final AudioChangeListener listener = AudioChangeListener.getInstance();
    private final int sdkInt = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        LanrodexSdk.initialize(app);
        listener.registerAudioInterruptionListener();
    }

    @After
    public void tearDown() {
        listener.unregisterAudioInterruptionListener();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
    }

    /**
     * Sends the idle phone-state broadcast that marks a call's end, then runs the main looper so
     * the receiver handles it before the test checks anything.
     */
    private void endCall() {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void modeIsRestoredAfterCallAndOnResumeUntilUnregistered() {
        listener.setAudioManagerMode(VxaAudioProcessingMode.Voice);
        // Setting MODE_IN_CALL imitates a call taking over the mode; the call end should bring
        // back MODE_IN_COMMUNICATION, which Voice asked for.
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        endCall();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());

        audioManager.setMode(AudioManager.MODE_IN_CALL);
        // Creating and resuming an activity should restore the mode as well, through the lifecycle
        // callbacks.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());

        // After unregistering, neither a call end nor a resume restores anything, so unregistering
        // turns off the resume path too.
        listener.unregisterAudioInterruptionListener();
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        endCall();
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(AudioManager.MODE_IN_CALL, audioManager.getMode());
    }

    @Test
    public void speakerphoneIsSetAndRestoredBelowApi31() {
        // At API 30 the speakerphone follows setSpeakerphoneEnabled directly and comes back on
        // after a call.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        listener.setSpeakerphoneEnabled(true);
        assertTrue(audioManager.isSpeakerphoneOn());
        audioManager.setSpeakerphoneOn(false);
        endCall();
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void speakerphoneFollowsCommunicationDeviceFromApi31() {
        // With no communication device selected, the speakerphone is not intended.
        listener.setSpeakerphoneEnabled(true);
        // SDK_INT is not changed here, so this test runs at the configured Robolectric level,
        // which its expectations take to be 31 or higher.
        assertEquals(VxaRenderRoute.Unknown, listener.getCommunicationDevice());
        shadowOf(audioManager).setAvailableCommunicationDevices(List.of(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
        listener.setCommunicationDevice(VxaRenderRoute.Speakerphone);
        // From API 31 the argument is not used: the built-in speaker as communication device is what counts.
        listener.setSpeakerphoneEnabled(false);
        // The speaker is off at this point, yet the call end turns it back on.
        assertFalse(audioManager.isSpeakerphoneOn());
        endCall();
        assertTrue(audioManager.isSpeakerphoneOn());
    }
}
