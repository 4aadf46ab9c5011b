/*
 * Runs the two libraries end to end as an app would and prints the results. The SDK is
 * initialized, a wired headset added, and route listeners registered around a switch to Voice
 * mode; then a certificate, the output directory and the cookie-manager flag are read. Nothing is
 * asserted: engine messages go to the Robolectric log and the rest to standard output.
 */
package example;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.lanrodex.sdk.AudioChangeListener;
import com.lanrodex.sdk.LanrodexSdk;
import com.lanrodex.sdk.jni.VxaAudioProcessingMode;
import com.zenbevio.httplib.HttpRequestProcessorPropertiesAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.io.InputStream;

/** Uses both libraries as an app would; the engine's stand-in logs what it heard. */
@RunWith(RobolectricTestRunner.class)
public class LanrodexExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LanrodexSdk.initialize(app);
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        // Added with notification on and before registering, so the route check at registration
        // already sees the headset.
        shadowOf(audioManager).addOutputDevice(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), true);

        AudioChangeListener listener = AudioChangeListener.getInstance();
        listener.registerAudioRouteChangeListeners();
        listener.setAudioManagerMode(VxaAudioProcessingMode.Voice);
        Thread.sleep(500); // the start-up route check runs on its own thread
        listener.unregisterAudioRouteChangeListeners();
        System.out.println("Audio mode: " + audioManager.getMode());

        HttpRequestProcessorPropertiesAndroid properties = new HttpRequestProcessorPropertiesAndroid(app, "cert.pem");
        try (InputStream cert = properties.getCertFile()) {
            // Prints only the first line of the certificate.
            System.out.println("Certificate: " + new String(cert.readAllBytes(), US_ASCII).lines().findFirst().get());
        }
        System.out.println("Output dir: " + properties.getOutputDir());
        System.out.println("Cookie manager available: " + properties.isCookieManagerAvail());
    }
}
