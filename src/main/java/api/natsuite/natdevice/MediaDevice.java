package api.natsuite.natdevice;

import java.nio.ByteBuffer;

/**
 * A media device, such as a microphone or a camera, and the delegates that receive what it
 * captures.
 */
public interface MediaDevice {

    /**
     * Receives RGBA camera frames; the pixel buffer is reused once onFrame returns.
     */
    interface FrameDelegate {
        void onFrame (ByteBuffer pixelBuffer, int width, int height, long timestamp);
    }

    /**
     * Receives audio as interleaved float samples in [-1, 1].
     */
    interface SampleBufferDelegate {
        void onSampleBuffer (float[] sampleBuffer, long timestamp);
    }
}
