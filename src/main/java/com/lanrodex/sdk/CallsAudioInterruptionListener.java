/*
 * Holds the audio mode, speakerphone state and SCO manager the SDK last asked for, and re-applies
 * them through restoreIntendedAudioState when a phone-state broadcast reports the idle state; the
 * activity lifecycle callbacks call the same method on resume. The intended values start as
 * whatever the AudioManager had at construction and change only through the setters. The receiver
 * is live only between the register and unregister calls, which need the same Context.
 */
package com.lanrodex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Keeps the audio mode, speakerphone state and Bluetooth SCO that the SDK was asked for, and puts
 * them back when a phone call has ended.
 */
class CallsAudioInterruptionListener {

    private static final String TAG = "Lanrodex CallsInterruptn";

    private final AudioManager mAudioManager;
    private volatile int mIntendedAudioMode;
    private volatile boolean mIntendedSpeakerphoneState;
    private volatile BluetoothScoManager mBluetoothScoManager = null;

    private final BroadcastReceiver mPhoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the idle state leads to a restore, so nothing is re-applied while a call is
            // ringing or off-hook.
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                Log.i(TAG, "Call ended, restoring the intended audio state.");
                restoreIntendedAudioState();
            }
        }
    };

    CallsAudioInterruptionListener(AudioManager audioManager) {
        mAudioManager = audioManager;
        mIntendedAudioMode = audioManager.getMode();
        mIntendedSpeakerphoneState = audioManager.isSpeakerphoneOn();
    }

    void setIntendedAudioMode(int audioMode) {
        mIntendedAudioMode = audioMode;
    }

    void setIntendedSpeakerphoneState(boolean speakerphoneOn) {
        mIntendedSpeakerphoneState = speakerphoneOn;
    }

    void setBluetoothScoManager(BluetoothScoManager bluetoothScoManager) {
        mBluetoothScoManager = bluetoothScoManager;
    }

    void registerAudioInterruptionListener(Context context) {
        context.registerReceiver(mPhoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    void unregisterAudioInterruptionListener(Context context) {
        context.unregisterReceiver(mPhoneStateReceiver);
    }

    void restoreIntendedAudioState() {
        // Each setting is written only when it differs, so a restore with nothing changed makes no
        // AudioManager calls.
        if (mAudioManager.getMode() != mIntendedAudioMode) {
            mAudioManager.setMode(mIntendedAudioMode);
        }
        if (mAudioManager.isSpeakerphoneOn() != mIntendedSpeakerphoneState) {
            mAudioManager.setSpeakerphoneOn(mIntendedSpeakerphoneState);
        }
        // Read once into a local so the null check and the start use the same manager even if
        // setBluetoothScoManager runs in between.
        BluetoothScoManager bluetoothScoManager = mBluetoothScoManager;
        if (bluetoothScoManager != null && bluetoothScoManager.getState() == BluetoothScoManager.State.STARTED) {
            bluetoothScoManager.startBluetoothSco();
        }
    }
}
