/*
 * Tests that FrameRenderer hands out a valid Surface and that release stops its render thread. It
 * also checks that GLBlitEncoder.copyFrame drops each row's padding, on a small worked buffer.
 */
package api.natsuite.natdevice.utility;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import api.natsuite.natrender.GLBlitEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FrameRendererTest {

    @Test
    public void givesTheCameraASurfaceAndReleaseEndsItsRenderThread() {
        FrameRenderer renderer = new FrameRenderer(1280, 720, Surface.ROTATION_90, new Handler(Looper.getMainLooper()));
        assertTrue(renderer.surface().isValid());
        renderer.release();
        // The name matches the one GLRenderContext gives its thread, so this assertion needs that
        // thread gone by the time release returns.
        assertFalse(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("NatRender Context Thread")));
    }

    @Test
    public void copyFrameDropsEachRowsStridePadding() {
        ByteBuffer src = ByteBuffer.allocate(24);
        for (int i = 0; i < 24; ++i)
            src.put((byte) i);
        ByteBuffer dst = ByteBuffer.allocate(16);
        // Each row holds two pixels of 4 bytes, and rows lie 12 bytes apart, so bytes 8 to 11 and
        // 20 to 23 are padding and are skipped.
        GLBlitEncoder.copyFrame(src, 2, 2, 12, dst);

        byte[] pixels = new byte[16];
        dst.get(pixels);
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 12, 13, 14, 15, 16, 17, 18, 19}, pixels);
        // Nothing is left after the 16 bytes, which shows that copyFrame set the limit at the
        // packed size.
        assertEquals(0, dst.remaining());
    }
}
