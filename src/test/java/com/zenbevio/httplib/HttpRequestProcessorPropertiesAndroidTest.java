/*
 * Robolectric test that HttpRequestProcessorPropertiesAndroid opens the named certificate from the
 * app's assets, gives the cache directory as output directory, and returns null for a null, empty
 * or missing asset name.
 */
package com.zenbevio.httplib;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestProcessorPropertiesAndroidTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void certFileIsReadFromAssetsAndOutputDirIsCacheDir() throws IOException {
        HttpRequestProcessorPropertiesAndroid properties = new HttpRequestProcessorPropertiesAndroid(context, "cert.pem");
        // try-with-resources closes the asset stream; only the PEM header line is checked.
        try (InputStream cert = properties.getCertFile()) {
            assertTrue(new String(cert.readAllBytes(), US_ASCII).startsWith("-----BEGIN CERTIFICATE-----"));
        }
        assertEquals(context.getCacheDir(), properties.getOutputDir());

        // All three must give null rather than throw, so callers have to handle a null stream.
        assertNull(new HttpRequestProcessorPropertiesAndroid(context, null).getCertFile());
        assertNull(new HttpRequestProcessorPropertiesAndroid(context, "").getCertFile());
        assertNull(new HttpRequestProcessorPropertiesAndroid(context, "missing.pem").getCertFile());
    }
}
