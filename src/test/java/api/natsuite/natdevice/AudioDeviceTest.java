/*
 * Tests the audio device against Robolectric's shadowed AudioRecord, whose source gives each read
 * a fixed sample pattern or an error code. One test checks that buffers arrive on a thread other
 * than the test's, scaled from 16-bit shorts to floats, and that stopRunning clears running(). The
 * other test checks that a negative read result ends the run by itself.
 */
package api.natsuite.natdevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioDeviceTest {

    /** The microphone: each read gives the samples 32767, -16384, 32767, ... or the given error. */
    private static void microphone(int error) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                if (error < 0)
                    return error;
                // Even indices get 32767 and odd ones get -16384, so the first two floats pin down
                // the scaling.
                for (int i = 0; i < size; ++i)
                    data[offset + i] = (short) (i % 2 == 0 ? 32767 : -16384);
                try {
                    // A short pause on each read keeps the recording loop from spinning and
                    // flooding the delegate.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    @After
    public void clearMicrophone() {
        // The source is static, so it is cleared after each test to keep it from reaching the next
        // one.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsNormalizedBuffersOnItsOwnThreadUntilStopped() throws Exception {
        microphone(0);
        // With capacity one, offer drops every buffer after the first, so the test holds only the
        // earliest buffer.
        BlockingQueue<float[]> buffers = new ArrayBlockingQueue<>(1);
        Thread[] recordingThread = new Thread[1];
        AudioDevice device = AudioDevice.devices()[0];
        device.startRunning((sampleBuffer, timestamp) -> {
            recordingThread[0] = Thread.currentThread();
            buffers.offer(sampleBuffer);
        });
        assertTrue(device.running());
        float[] buffer = buffers.poll(5, TimeUnit.SECONDS);
        device.stopRunning();

        assertFalse(device.running());
        assertNotSame(Thread.currentThread(), recordingThread[0]);
        // 32767 maps to exactly 1 and -16384 maps to -16384 / 32767, which shows the scaling is
        // division by 32767.
        assertEquals(1f, buffer[0], 0f);
        assertEquals(-16384 / 32767f, buffer[1], 0f);
    }

    @Test
    public void readErrorEndsTheRun() throws Exception {
        microphone(-3);
        AudioDevice device = AudioDevice.devices()[0];
        device.startRunning((sampleBuffer, timestamp) -> {});
        // Waits up to 500 × 10 ms, five seconds, for the read error to stop the device.
        for (int i = 0; i < 500 && device.running(); ++i)
            Thread.sleep(10);
        assertFalse(device.running());
    }
}
