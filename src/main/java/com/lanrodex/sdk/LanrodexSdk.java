/*
 * Gives AudioChangeListener the application Context and registers the shared lifecycle callbacks
 * with the Application.
 */
package com.lanrodex.sdk;

import android.app.Application;
import android.content.Context;

/**
 * The SDK's start: the app hands its Context here before it uses AudioChangeListener.
 */
public class LanrodexSdk {

    public static void initialize(Context context) {
        // Any Context may be passed; its application Context is the one cast to Application below.
        Context applicationContext = context.getApplicationContext();
        AudioChangeListener.getInstance().setContext(applicationContext);
        ((Application) applicationContext).registerActivityLifecycleCallbacks(LanrodexActivityLifecycleCallbacks.getInstance());
    }
}
