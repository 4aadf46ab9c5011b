/*
 * Stand-in for the native voice engine's Java binding, which can't be had here: the audio
 * processing modes that the SDK maps to AudioManager modes.
 */
package com.lanrodex.sdk.jni;

public enum VxaAudioProcessingMode {
    Normal,
    Voice
}
