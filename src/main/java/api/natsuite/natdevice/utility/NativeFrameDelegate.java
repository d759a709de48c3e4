/*
 * Bridges frame callbacks to native code: each onFrame call passes the stored callback and context
 * handles, with the frame's buffer, size and timestamp, to the native method.
 */
package api.natsuite.natdevice.utility;

import api.natsuite.natdevice.MediaDevice;

import java.nio.ByteBuffer;

/**
 * Frame delegate from a native object.
 */
final class NativeFrameDelegate implements MediaDevice.FrameDelegate {

    private native void onFrame (
        long callback,
        long context,
        ByteBuffer pixelBuffer,
        int width,
        int height,
        long timestamp
    );

    /**
     * Opaque handles; Java only stores and forwards them.
     */
    private final long callback, context;

    public NativeFrameDelegate (long callback, long context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onFrame (ByteBuffer pixelBuffer, int width, int height, long timestamp) {
        onFrame(callback, context, pixelBuffer, width, height, timestamp);
    }
}
