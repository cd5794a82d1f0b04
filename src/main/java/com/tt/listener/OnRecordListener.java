package com.tt.listener;

/** Told on the main thread how a scoring session goes; onRecordEnd gets the engine's JSON result. */
public interface OnRecordListener {
    void onRecordStart();

    /**
     * Called repeatedly. In the tests, the last call after silence carries 0, 0.
     */
    void onRecording(int vad_status, int sound_intensity);

    void onRecordEnd(String result);
}
