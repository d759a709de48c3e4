/*
 * Captures 16-bit PCM audio through an AudioRecord on its own thread and passes it to a
 * SampleBufferDelegate as float samples stamped with System.nanoTime. The setters only store the
 * requested format, which startRunning reads when it opens the recorder. startRunning starts the
 * capture thread; stopRunning interrupts and joins it. The thread itself stops and releases the
 * recorder, so each stop must follow a start.
 */
package api.natsuite.natdevice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

final public class AudioDevice implements MediaDevice {

    /**
     * Each call builds new instances, so devices from separate calls keep separate recorder and
     * thread state.
     */
    public static AudioDevice[] devices () {
        return new AudioDevice[] {
            new AudioDevice(MediaRecorder.AudioSource.MIC, "Built-in Microphone", false),
            new AudioDevice(MediaRecorder.AudioSource.VOICE_COMMUNICATION, "Built-in Microphone", true)
        };
    }

    private final int audioSource;
    private final String name;
    private final boolean echoCancellation;
    /**
     * Requested format, read only when startRunning builds the recorder; a change made while
     * running takes effect on the next start.
     */
    private int sampleRate, channelCount;

    private AudioRecord audioRecord;
    private Thread recordingThread;

    private AudioDevice (int audioSource, String name, boolean echoCancellation) {
        this.audioSource = audioSource;
        this.name = name;
        this.echoCancellation = echoCancellation;
        this.sampleRate = 44_100;
        this.channelCount = 1;
    }

    public int channelCount () {
        // While a recorder is open this reports the channel count it actually uses, otherwise the
        // requested count; sampleRate() follows the same rule.
        return audioRecord != null ? audioRecord.getChannelCount() : channelCount;
    }

    public boolean echoCancellation () {
        return echoCancellation;
    }

    public String name () {
        return name;
    }

    public boolean running () {
        // True from thread start until stopRunning clears it, or until a read error makes the
        // capture thread clear it.
        return recordingThread != null;
    }

    public int sampleRate () {
        return audioRecord != null ? audioRecord.getSampleRate() : sampleRate;
    }

    public void setChannelCount (int count) {
        channelCount = count;
    }

    public void setSampleRate (int sampleRate) {
        this.sampleRate = sampleRate;
    }

    synchronized public void startRunning (SampleBufferDelegate delegate) {
        final int[] channelFormats = new int[] {
            AudioFormat.CHANNEL_INVALID,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.CHANNEL_IN_STEREO,
            28,
            AudioFormat.CHANNEL_INVALID,
            AudioFormat.CHANNEL_INVALID
        };
        // The channel count indexes the table directly: counts 0, 4 and 5 map to CHANNEL_INVALID,
        // and counts outside 0 to 5 throw.
        final int channelFormat = channelFormats[channelCount];
        // The minimum buffer size is in bytes and is used both for the recorder and, halved, for
        // the read buffer.
        final int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelFormat, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(audioSource, sampleRate, channelFormat, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // On failure the recorder is released and no thread is started, so running() stays false.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e("NatSuite", "NatDevice Error: AudioDevice "
                + uniqueID()
                + " failed to acquire hardware connection with error state: "
                + audioRecord.getState()
            );
            audioRecord.release();
            audioRecord = null;
            return;
        }
        audioRecord.startRecording();
        Log.v("NatSuite", "NatDevice: AudioDevice "
            + uniqueID()
            + " started recording with format: "
            + audioRecord.getChannelCount()
            + "@"
            + audioRecord.getSampleRate()
            + "Hz"
        );
        recordingThread = new Thread(new Runnable() {
            @Override public void run () {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                // Each 16-bit sample takes two bytes, so a 3,584-byte minimum gives 1,792 shorts
                // per read.
                final short[] audioBuffer = new short[bufferSize / 2];
                // Exits only on a read error or an interrupt; a zero-length read just retries.
                while (true) {
                    // Read samples
                    final int size = audioRecord.read(audioBuffer, 0, audioBuffer.length);
                    // No samples
                    if (size == 0)
                        continue;
                    // Error
                    if (size < 0) {
                        Log.e("NatSuite", "NatDevice Error: AudioDevice "
                            + uniqueID()
                            + " failed to read samples with error: "
                            + size
                        );
                        recordingThread = null;
                        break;
                    }
                    // Check if stopped
                    if (Thread.currentThread().isInterrupted())
                        break;
                    // Normalize samples
                    final float[] floatBuffer = new float[size];
                    // Dividing by 32,767 maps 32,767 to 1.0 and 16,384 to about 0.5; the array is
                    // sized to the samples read, so a partial read yields a shorter buffer.
                    for (int i = 0; i < size; ++i)
                        floatBuffer[i] = audioBuffer[i] / 32_767f;
                    // Publish samples
                    delegate.onSampleBuffer(floatBuffer, System.nanoTime());
                }
                // Clean up
                audioRecord.stop();
                // Runs on the capture thread after the loop, so the recorder is stopped and
                // released by the thread that read from it.
                audioRecord.release();
                audioRecord = null;
                Log.v("NatSuite", "NatDevice: AudioDevice " + uniqueID() + " stopped recording");
            }
        }, "NatDevice AudioDevice Thread");
        recordingThread.start();
    }

    synchronized public void stopRunning () {
        // The interrupt is only seen after the current read returns, and those samples are
        // dropped; join waits for the cleanup, so the recorder is released when this returns.
        recordingThread.interrupt();
        try {
            recordingThread.join();
        } catch (InterruptedException ignored) {}
        recordingThread = null;
    }

    /**
     * The audio source constant as text, so the two devices from devices() get distinct IDs.
     */
    public String uniqueID () {
        return audioSource + "";
    }
}
