/*
 * Bridges sample buffer callbacks to native code by passing the stored callback and context
 * handles, with the samples and timestamp, to the native method.
 */
package api.natsuite.natdevice.utility;

import api.natsuite.natdevice.MediaDevice;

/**
 * Sample buffer delegate from a native object.
 */
final class NativeSampleBufferDelegate implements MediaDevice.SampleBufferDelegate {

    private native void onSampleBuffer (
        long callback,
        long context,
        float[] sampleBuffer,
        long timestamp
    );

    /**
     * Opaque handles; Java only stores and forwards them.
     */
    private final long callback, context;

    public NativeSampleBufferDelegate (long callback, long context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onSampleBuffer (float[] sampleBuffer, long timestamp) {
        onSampleBuffer(callback, context, sampleBuffer, timestamp);
    }
}
