/*
 * Forwards every broadcast it receives, whatever its action or extras, to
 * checkAudioRouteAndApplyChanges, so the filter it is registered with decides what starts a route
 * check.
 */
package com.lanrodex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the AudioChangeListener when a headset is plugged or unplugged (below API 23).
 */
class VxaAudioChangeBroadcastReceiver extends BroadcastReceiver {

    private final AudioChangeListener mAudioChangeListener;

    VxaAudioChangeBroadcastReceiver(AudioChangeListener audioChangeListener) {
        mAudioChangeListener = audioChangeListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mAudioChangeListener.checkAudioRouteAndApplyChanges();
    }
}
