/*
 * Turns frames written to surface() into RGBA pixel buffers for a FrameDelegate. A SurfaceTexture
 * on the render thread receives each frame, and its listener draws it, flipped and rotated, into
 * an ImageReader's surface. The ImageReader listener copies each image into pixelBuffer and blocks
 * until the delegate has run on delegateHandler. The constructor returns only after render-thread
 * setup finishes, and release tears the chain down from input to output.
 */
package api.natsuite.natdevice.utility;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import api.natsuite.natdevice.MediaDevice;
import api.natsuite.natrender.GLBlitEncoder;
import api.natsuite.natrender.GLRenderContext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Semaphore;

final public class FrameRenderer {

    /**
     * Shared by every instance and never quit, so all renderers' pixel copies and delegate waits
     * run one after another on it.
     */
    static private final HandlerThread imageReaderThread = new HandlerThread("NatDevice Camera Thread");

    static {
        imageReaderThread.start();
    }

    /**
     * Read on delegateHandler's thread; when null the frame is dropped, but the waiting reader
     * thread is still released.
     */
    public MediaDevice.FrameDelegate delegate;
    private final Handler delegateHandler;
    private final int rotation;
    /**
     * One buffer reused for every frame, so its contents are only valid until the delegate's
     * onFrame returns.
     */
    private final ByteBuffer pixelBuffer;
    private final ImageReader imageReader;
    private final GLRenderContext renderContext;
    private final Handler handler;
    private final float[] previewTransform = new float[16];
    private final SurfaceTexture.OnFrameAvailableListener surfaceTextureCallback = new SurfaceTexture.OnFrameAvailableListener() {
        @Override public void onFrameAvailable (SurfaceTexture texture) {
            // Get frame
            try {
                // Both calls need the GL context current, which is why the listener is registered
                // with the render thread's handler.
                texture.updateTexImage();
                texture.getTransformMatrix(previewTransform);
            } catch (Exception ex) {
                Log.e("NatSuite", "NatDevice Error: FrameReader failed to process frame", ex);
                return;
            }
            // Flip and correct screen matrix
            Matrix.translateM(previewTransform, 0, .5f, .5f, 0);
            Matrix.scaleM(previewTransform, 0, 1, -1, 1);
            // The corrected rotation sets the angle: ROTATION_0 gives 2 and thus 90 degrees,
            // ROTATION_90 gives 0, ROTATION_180 gives -90 and ROTATION_270 gives 180.
            Matrix.rotateM(previewTransform, 0, 90f * (rotation - 1), 0, 0, 1);
            // The outer translations put the pivot at the texture centre, so the flip and turn
            // keep coordinates in 0 to 1.
            Matrix.translateM(previewTransform, 0, -.5f, -.5f, 0);
            // Render
            blitEncoder.blit(externalTextureID, previewTransform);
            renderContext.setPresentationTime(texture.getTimestamp());
            renderContext.swapBuffers();
        }
    };
    private final ImageReader.OnImageAvailableListener imageReaderCallback = new ImageReader.OnImageAvailableListener() {
        @Override public void onImageAvailable (ImageReader imageReader) {
            // Acquire GPU frame
            try {
                // acquireLatestImage skips older queued images, so a slow consumer loses frames
                // rather than falling behind.
                final Image image = imageReader.acquireLatestImage();
                final Image.Plane plane = image.getPlanes()[0];
                final ByteBuffer outputBuffer = plane.getBuffer();
                final int width = image.getWidth(), height = image.getHeight();
                // The row stride is passed on because rows may be padded beyond width times four
                // bytes.
                final int stride = plane.getRowStride();
                final long timestamp = image.getTimestamp();
                GLBlitEncoder.copyFrame(outputBuffer, width, height, stride, pixelBuffer);
                image.close();
                final Semaphore completionHandle = new Semaphore(0);
                delegateHandler.post(new Runnable() {
                    @Override public void run () {
                        if (delegate != null)
                            delegate.onFrame(pixelBuffer, width, height, timestamp);
                        completionHandle.release();
                    }
                });
                // Blocking until the delegate finishes keeps the next frame from overwriting
                // pixelBuffer while it is in use.
                completionHandle.acquire();
            } catch (Exception ex) {
                Log.e("NatSuite", "NatDevice Error: FrameReader failed to read frame", ex);
            }
        }
    };

    private int externalTextureID;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private GLBlitEncoder blitEncoder;

    public FrameRenderer (int width, int height, int rotation, Handler delegateHandler) {
        // Setup
        this.delegateHandler = delegateHandler;
        this.rotation = correctedRotation(rotation);
        // Odd corrected rotations are quarter turns, so the output swaps sides: a 1920x1080 input
        // at ROTATION_90 (corrected 1) becomes 1080x1920.
        final int scaledWidth = this.rotation % 2 == 0 ? width : height;
        final int scaledHeight = this.rotation % 2 == 0 ? height : width;
        // Four bytes per RGBA pixel: 1080x1920 needs 8,294,400 bytes.
        pixelBuffer = ByteBuffer.allocateDirect(scaledWidth * scaledHeight * 4).order(ByteOrder.nativeOrder());
        imageReader = ImageReader.newInstance(scaledWidth, scaledHeight, PixelFormat.RGBA_8888, 3);
        imageReader.setOnImageAvailableListener(imageReaderCallback, new Handler(imageReaderThread.getLooper()));
        // Create render context
        renderContext = new GLRenderContext(null, imageReader.getSurface(), false);
        renderContext.start();
        handler = new Handler(renderContext.getLooper());
        // Setup stuff on the render thread
        final Semaphore completionHandle = new Semaphore(0);
        handler.post(new Runnable() {
            @Override public void run () {
                externalTextureID = GLBlitEncoder.getExternalTexture();
                surfaceTexture = new SurfaceTexture(externalTextureID);
                surface = new Surface(surfaceTexture);
                surfaceTexture.setOnFrameAvailableListener(surfaceTextureCallback, handler);
                // The input buffer keeps the unrotated size; only the ImageReader output uses the
                // swapped dimensions.
                surfaceTexture.setDefaultBufferSize(width, height);
                blitEncoder = GLBlitEncoder.externalBlitEncoder();
                completionHandle.release();
            }
        });
        try {
            // Waiting here means surface() is set by the time the constructor returns.
            completionHandle.acquire();
        } catch (InterruptedException ignored) {}
    }

    private static int correctedRotation (int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0 -> { return 2; }
            case Surface.ROTATION_90 -> { return 1; }
            case Surface.ROTATION_180 -> { return 0; }
            case Surface.ROTATION_270 -> { return 3; }
            default -> { return 0; }
        }
    }

    public void release () {
        // Release surfaces
        delegate = null;
        // Listeners are detached first so no callback runs against surfaces being released.
        imageReader.setOnImageAvailableListener(null, null);
        surface.release();
        surfaceTexture.setOnFrameAvailableListener(null);
        surfaceTexture.release();
        // Release render resources
        handler.post(new Runnable() {
            @Override public void run() {
                // GL objects belong to the render thread's context, so they are freed there;
                // quitSafely lets this posted task run before the loop ends.
                GLBlitEncoder.releaseTexture(externalTextureID);
                blitEncoder.release();
            }
        });
        renderContext.quitSafely();
        try {
            // The join waits until rendering has stopped, so the ImageReader is closed only after
            // nothing draws into its surface.
            renderContext.join();
        } catch (InterruptedException ignored) {}
        // Release capture resources
        imageReader.close();
    }

    public Surface surface () {
        return surface;
    }
}
