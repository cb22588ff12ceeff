/* Stand-in for the device's primary audio output, which Robolectric does not have: a shadow of
   android.media.AudioSystem, registered in robolectric.properties, giving its sample rate and frame count. */
package device;

import android.media.AudioSystem;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowPrimaryOutput extends ShadowAudioSystem {
    /**
     * Fixed values here, whereas Android's AudioSystem reports the device's actual output.
     */
    @Implementation
    protected static int getPrimaryOutputSamplingRate() { return 48000; }

    @Implementation
    protected static int getPrimaryOutputFrameCount() { return 256; }
}
