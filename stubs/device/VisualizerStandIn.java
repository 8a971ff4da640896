/*
 * Stand-in for the device's audio visualizer effect under Robolectric, whose own shadow leaves the
 * capture size range and capture rate to native code that isn't there. It answers them as a
 * device would and keeps the rest of Robolectric's Visualizer shadow.
 */
package device;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class VisualizerStandIn extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
