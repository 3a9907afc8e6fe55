package garberex.neolink

import android.media.audiofx.Visualizer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVisualizer

/** Gives the host a device's answers for the Visualizer's capture-size range and capture rate. */
@Implements(Visualizer::class)
class DeviceVisualizerShadow : ShadowVisualizer() {
    companion object {
        @JvmStatic @Implementation fun getCaptureSizeRange() = intArrayOf(128, 1024)
        @JvmStatic @Implementation fun getMaxCaptureRate() = 20000
    }
}
