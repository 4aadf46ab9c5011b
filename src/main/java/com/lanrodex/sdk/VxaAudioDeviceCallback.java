/*
 * Turns added and removed device events alike into the same route check on AudioChangeListener,
 * ignoring the device arrays passed in.
 */
package com.lanrodex.sdk;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

/**
 * Tells the AudioChangeListener when output devices are added or removed (API 23+).
 */
class VxaAudioDeviceCallback extends AudioDeviceCallback {

    private final AudioChangeListener mAudioChangeListener;

    VxaAudioDeviceCallback(AudioChangeListener audioChangeListener) {
        mAudioChangeListener = audioChangeListener;
    }

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        mAudioChangeListener.checkAudioRouteAndApplyChanges();
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        mAudioChangeListener.checkAudioRouteAndApplyChanges();
    }
}
