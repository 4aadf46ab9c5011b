/*
 * Logs the number of active recordings each time that set changes and, from API 29, whether the
 * system silences each client session. It only logs and changes no audio state.
 */
package com.lanrodex.sdk;

import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.util.Log;

import java.util.List;

/**
 * Logs changes of the active recordings (API 24+), so that a microphone taken away by a call
 * shows in the log.
 */
class VxaAudioRecordingCallback extends AudioManager.AudioRecordingCallback {

    private static final String TAG = "Lanrodex RecordingCallbk";

    @Override
    public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
        Log.i(TAG, "Active recordings changed, " + configs.size() + " active.");
        // isClientSilenced exists only from API 29 (Q), so older devices log just the count line.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            for (AudioRecordingConfiguration config : configs) {
                Log.i(TAG, "Recording session " + config.getClientAudioSessionId() +
                    " is " + (config.isClientSilenced() ? "silenced" : "not silenced") + " by the system.");
            }
        }
    }
}
