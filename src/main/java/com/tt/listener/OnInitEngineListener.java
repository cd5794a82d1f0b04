package com.tt.listener;

/** Told on the main thread how an engine start given an EngineSetting goes. */
public interface OnInitEngineListener {
    /**
     * Comes first, before onInitEngineSuccess or onInitEngineFailed.
     */
    void onStartInitEngine();

    void onInitEngineSuccess();

    void onInitEngineFailed();
}
