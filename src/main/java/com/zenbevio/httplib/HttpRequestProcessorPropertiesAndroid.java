/*
 * Supplies Android settings to an HTTP request processor: cookie-manager support by OS API level,
 * an optional certificate from the app's assets, and the app cache directory for output.
 */
package com.zenbevio.httplib;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class HttpRequestProcessorPropertiesAndroid implements IHttpRequestProcessorProperties {

	private final static String TAG = "HttpRequestProcessorPropertiesAndroid";
	private final Context mContext;
	private final String mCertFile;
	
	public HttpRequestProcessorPropertiesAndroid(Context context, String certFile) {
		mContext = context;
		mCertFile = certFile;
	}
	
	@Override
	public boolean isCookieManagerAvail() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD); // available only on GINGERBREAD 2.3 onwards

	}

	@Override
	public InputStream getCertFile() {
		// A null or empty name means no certificate, so null is returned without opening assets.
		if (Utils.isEmpty(mCertFile)) {
			return null;
		}
		InputStream ins;
		try {
			// The stream stays open; the caller owns and must close it.
			ins = mContext.getAssets().open(mCertFile);
		} catch (IOException e) {
			// A failed open is logged and reported as null, the same as having no certificate.
			ins = null;
			Log.e(TAG, "Exception occurred: " + e.getMessage());
		}
		return ins;
	}

	@Override
	public File getOutputDir() {
		return mContext.getCacheDir();
	}
	
}
