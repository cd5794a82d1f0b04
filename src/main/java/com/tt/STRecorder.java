/*
 * start builds one AudioRecord on first use, and every later recording reuses it; then start runs
 * record on a new thread. record writes a blank 44-byte header and, while the shared volatile
 * recording flag stays true, writes each frame to the file and passes it to the Callback; at the
 * end it rewrites the header with the real data size. stop clears that flag and joins the thread,
 * so the file is complete and onStop or onError has run by the time stop returns. finalize also
 * releases the AudioRecord and drops the shared instance, and playback replays the path last given
 * to start.
 */
package com.tt;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records 16 kHz mono 16-bit PCM from the microphone into a WAV file on its own thread, handing
 * each frame to a Callback, and plays WAV files back.
 */
public class STRecorder {
    private static final String TAG = "STRecorder";
    public static final int SAMPLE_RATE = 16000;
    /**
     * Size of the canonical PCM WAV header, which record reserves and later rewrites and play
     * skips.
     */
    private static final int HEADER_SIZE = 44;

    private static STRecorder mRecorder;

    private AudioRecord audioRecord;
    /**
     * Minimum AudioRecord buffer size, which is also the length of the frame array that record
     * reads into.
     */
    private int bufferSize;
    /**
     * start and stop write this on the caller's thread and the recording loop reads it, so it must
     * be volatile.
     */
    private volatile boolean recording;
    private Thread recordThread;
    /**
     * Path given to the most recent start, kept even if that recording failed.
     */
    private String lastFilePath;

    public interface Callback {
        void onStart();

        void onFrameRecorded(byte[] frame, int length);

        void onStop(String filePath);

        void onError(String reason);
    }

    /**
     * Creates the shared recorder on first use; the lock is the class object, the same one
     * finalize takes when it clears the slot.
     */
    public static synchronized STRecorder getInstance() {
        if (mRecorder == null) {
            mRecorder = new STRecorder();
        }
        return mRecorder;
    }

    public void start(final String path, final Callback callback) {
        // The AudioRecord is built once and reused; after finalize releases it and sets it to
        // null, the next start builds a new one.
        if (audioRecord == null) {
            bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        }
        lastFilePath = path;
        // Set before the thread starts, so the loop's first check already sees true.
        recording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(path, callback);
            }
        }, TAG);
        recordThread.start();
    }

    private void record(String path, Callback callback) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        int dataSize = 0;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Truncates an older, longer file so that no stale bytes remain after the new data.
            out.setLength(0);
            // Zero-filled placeholder, because the real header needs dataSize and that is known
            // only when the loop ends.
            out.write(new byte[HEADER_SIZE]);
            audioRecord.startRecording();
            callback.onStart();
            byte[] frame = new byte[bufferSize];
            while (recording) {
                // Blocks until up to frame.length bytes arrive. frame is reused on every pass, so
                // a Callback must copy any bytes it keeps after onFrameRecorded returns.
                int length = audioRecord.read(frame, 0, frame.length);
                // A negative count is an AudioRecord error code; it leaves the loop through the
                // catch below, and the file keeps its blank header.
                if (length < 0) {
                    throw new IOException("AudioRecord.read returned " + length);
                }
                // A zero-byte read writes nothing, and the loop checks the flag again.
                if (length > 0) {
                    out.write(frame, 0, length);
                    dataSize += length;
                    callback.onFrameRecorded(frame, length);
                }
            }
            audioRecord.stop();
            // Example: one second is 16000 samples of 2 bytes, so dataSize is 32000 and the
            // header's RIFF size is 32036.
            out.seek(0);
            out.write(wavHeader(dataSize));
        } catch (Exception e) {
            Log.e(TAG, "recording failed", e);
            // Clears the flag, and stops the AudioRecord only if the failure came after
            // startRecording.
            recording = false;
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            // String.valueOf turns a null message into the text "null"; onStop is never called on
            // this path.
            callback.onError(String.valueOf(e.getMessage()));
            return;
        }
        // Runs on the recording thread, after the file has been closed with its final header.
        callback.onStop(path);
    }

    private static byte[] wavHeader(int dataSize) {
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: the other 36 header bytes plus
        // the data.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        // fmt chunk: 16 bytes long, PCM format 1, one channel, 16000 Hz, 32000 bytes per second,
        // 2-byte frames, 16 bits per sample.
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(dataSize);
        return header.array();
    }

    /** Ends the recording and waits until its callback has had onStop or onError. */
    public void stop() {
        // Must not be called from a Callback method: those run on the recording thread, which
        // would then join itself and never return.
        recording = false;
        Thread thread = recordThread;
        // Clearing the field first makes a second stop return at once.
        recordThread = null;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; in this case the recording may still be finishing
                // when stop returns.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Stops and releases the recorder; the next getInstance() gives a new one. */
    @Override
    public void finalize() {
        stop();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        synchronized (STRecorder.class) {
            // Clears the shared slot only if it still points here, so a newer instance is not
            // dropped.
            if (mRecorder == this) {
                mRecorder = null;
            }
        }
    }

    public void playback() {
        // Nothing plays before the first start.
        if (lastFilePath != null) {
            playBackFile(lastFilePath);
        }
    }

    /** Plays the PCM of a 16 kHz mono 16-bit WAV file on its own thread. */
    public void playBackFile(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                play(path);
            }
        }, TAG + "-play").start();
    }

    private void play(String path) {
        int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        try (FileInputStream in = new FileInputStream(path)) {
            // Assumes the 44-byte header that record writes; a longer header would be played as
            // sound.
            in.skip(HEADER_SIZE);
            track.play();
            byte[] buffer = new byte[size];
            int read;
            // Stops at end of file (-1); each chunk is at most the track's minimum buffer size.
            while ((read = in.read(buffer)) > 0) {
                track.write(buffer, 0, read);
            }
            track.stop();
        } catch (IOException e) {
            Log.e(TAG, "playback failed: " + path, e);
        } finally {
            // Released on every path, including a failed open or read.
            track.release();
        }
    }
}
