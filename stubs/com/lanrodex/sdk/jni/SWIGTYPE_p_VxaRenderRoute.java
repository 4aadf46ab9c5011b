/*
 * Stand-in for the native voice engine's Java binding, which can't be had here: the route array
 * that androidsdk.new_vxaRenderRouteArray hands out and the engine reads.
 */
package com.lanrodex.sdk.jni;

public class SWIGTYPE_p_VxaRenderRoute {
    final VxaRenderRoute[] routes;

    SWIGTYPE_p_VxaRenderRoute(int nelements) {
        routes = new VxaRenderRoute[nelements];
    }
}
