/*
 * Supplies the platform's certificate stream, output directory and cookie-manager availability to
 * the HTTP request processor.
 */
package com.zenbevio.httplib;

import java.io.File;
import java.io.InputStream;

/**
 * Platform properties that the HTTP request processor needs.
 */
public interface IHttpRequestProcessorProperties {

	boolean isCookieManagerAvail();

	InputStream getCertFile();

	File getOutputDir();
}
