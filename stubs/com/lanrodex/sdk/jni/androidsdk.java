/*
 * Stand-in for the native voice engine's Java binding, which can't be had here. The engine's
 * part is to hear what the SDK tells it, so each notification is logged under the tag
 * "Lanrodex engine".
 */
package com.lanrodex.sdk.jni;

import android.util.Log;

import java.util.Arrays;

public class androidsdk {

    private static final String TAG = "Lanrodex engine";

    public static SWIGTYPE_p_VxaRenderRoute new_vxaRenderRouteArray(int nelements) {
        return new SWIGTYPE_p_VxaRenderRoute(nelements);
    }

    public static void delete_vxaRenderRouteArray(SWIGTYPE_p_VxaRenderRoute ary) {
        Arrays.fill(ary.routes, null);
    }

    public static void vxaRenderRouteArray_setitem(SWIGTYPE_p_VxaRenderRoute ary, int index, VxaRenderRoute value) {
        ary.routes[index] = value;
    }

    public static void vxa_notify_audio_route_changed(SWIGTYPE_p_VxaRenderRoute routes, int count) {
        Log.i(TAG, "Audio routes changed: " + Arrays.toString(Arrays.copyOf(routes.routes, count)));
    }

    public static void vxa_set_downmix_for_speakerphone_enabled(boolean enabled) {
        Log.i(TAG, "Downmix for speakerphone enabled: " + enabled);
    }
}
