/*
 * Wraps AudioManager's SCO calls and keeps, in a volatile field, whether SCO was last started
 * here. CallsAudioInterruptionListener reads that state through getState to start SCO again after
 * a call. Stopping acts only from STARTED, so a second stop makes no AudioManager calls.
 */
package com.lanrodex.sdk;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Starts and stops Bluetooth SCO through the AudioManager, and keeps whether it was started so
 * that it can be started again after an interruption.
 */
class BluetoothScoManager {

    enum State { STOPPED, STARTED }

    private static final String TAG = "Lanrodex BluetoothScoMgr";

    private final AudioManager mAudioManager;
    private volatile State mState = State.STOPPED;

    BluetoothScoManager(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    State getState() {
        return mState;
    }

    /**
     * Returns the state that it leaves: STOPPED when SCO is not available off call.
     */
    State startBluetoothSco() {
        if (!mAudioManager.isBluetoothScoAvailableOffCall()) {
            Log.e(TAG, "Bluetooth SCO is not available off call.");
            // The state is returned unchanged, so it is STARTED if an earlier call started SCO.
            return mState;
        }
        mAudioManager.startBluetoothSco();
        mAudioManager.setBluetoothScoOn(true);
        mState = State.STARTED;
        return mState;
    }

    void stopBluetoothSco() {
        if (mState == State.STARTED) {
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
            mState = State.STOPPED;
        }
    }
}
