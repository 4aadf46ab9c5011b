/*
 * One shared instance, registered with the Application by LanrodexSdk.initialize, re-applies the
 * intended audio state on every activity resume. It does so only while setEnabled(true) is in
 * force and AudioChangeListener holds a CallsAudioInterruptionListener; all other lifecycle events
 * are ignored.
 */
package com.lanrodex.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * While enabled, puts the intended audio state back whenever an activity of the app resumes.
 */
class LanrodexActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final LanrodexActivityLifecycleCallbacks sInstance = new LanrodexActivityLifecycleCallbacks();

    /**
     * Starts false, so registering the callbacks alone restores nothing.
     */
    private volatile boolean mEnabled = false;

    private LanrodexActivityLifecycleCallbacks() {
    }

    static LanrodexActivityLifecycleCallbacks getInstance() {
        return sInstance;
    }

    void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Read afresh on each resume, so the listener in effect at that moment is used; when it is
        // null nothing is restored.
        CallsAudioInterruptionListener listener = AudioChangeListener.getInstance().mCallsAudioInterruptionListener;
        if (mEnabled && listener != null) {
            listener.restoreIntendedAudioState();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
