/*
 * Stand-in for the native voice engine's Java binding, which can't be had here: the render
 * routes that the SDK reports to the engine. The constant names are what getAudioDeviceInfoType
 * matches on, so toString() stays the name.
 */
package com.lanrodex.sdk.jni;

public enum VxaRenderRoute {
    Unknown,
    Earpiece,
    Speakerphone,
    Wired,
    BluetoothSCO,
    BluetoothA2DP,
    HDMI,
    USB,
    BLEHeadset,
    BLEHeadphone
}
