/*
 * Walks through the audio API end to end. It lists the audio devices and feeds the first one a
 * synthetic sine through the shadowed AudioRecord. It records for about a second while counting
 * buffers and samples and tracking the peak level, then creates and releases a FrameRenderer. All
 * results go to standard output.
 */
package api.natsuite.natdevice;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import api.natsuite.natdevice.utility.FrameRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The library's example: does the engine's scripts' part under Robolectric, where the microphone
 * is Robolectric's ShadowAudioRecord fed with a generated 440 Hz tone. Run it with
 * `mvn -q test -Dtest=NatDeviceExample`; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class NatDeviceExample {

    @Test
    public void run() throws Exception {
        for (AudioDevice device : AudioDevice.devices())
            System.out.println("Audio device: " + device.name() + ", uniqueID " + device.uniqueID()
                    + ", echo cancellation " + device.echoCancellation());

        AudioDevice microphone = AudioDevice.devices()[0];
        int sampleRate = microphone.sampleRate();
        AtomicInteger played = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; ++i) {
                    // n counts samples across all reads, so the sine carries on without a phase
                    // jump from one buffer to the next.
                    int n = played.getAndIncrement();
                    // An amplitude of 16000 out of 32767 gives a peak near 0.488 once the samples
                    // are normalized.
                    data[offset + i] = (short) (16000 * Math.sin(2 * Math.PI * 440 * n / sampleRate));
                }
                try {
                    // Sleeping for the buffer's duration paces the reads at real time; for
                    // example, 4410 samples at 44100 Hz sleep 100 ms.
                    Thread.sleep(1000L * size / sampleRate);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });

        AtomicInteger buffers = new AtomicInteger(), samples = new AtomicInteger();
        // A one-element array lets the lambda update the value; only the recording thread writes
        // it, and it is read after stopRunning.
        float[] peak = new float[1];
        microphone.startRunning((sampleBuffer, timestamp) -> {
            buffers.incrementAndGet();
            samples.addAndGet(sampleBuffer.length);
            for (float sample : sampleBuffer)
                peak[0] = Math.max(peak[0], Math.abs(sample));
        });
        Thread.sleep(1000);
        microphone.stopRunning();
        System.out.println("Recorded " + buffers.get() + " buffers, " + samples.get() + " samples at "
                + sampleRate + " Hz, peak " + peak[0] + " (tone amplitude " + 16000 / 32767f + ")");

        // The renderer gets a 1280×720 size, a 90-degree rotation and a Handler on the main
        // looper; its surface is what a camera would draw into.
        FrameRenderer renderer = new FrameRenderer(1280, 720, Surface.ROTATION_90, new Handler(Looper.getMainLooper()));
        System.out.println("Camera surface: " + renderer.surface() + ", valid " + renderer.surface().isValid());
        renderer.release();
        System.out.println("Frame renderer released");
    }
}
