/*
 * Shared factory for Handlers on the main looper, each forwarding its messages to a
 * HandlerDispose.
 */
package com.tt.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class HandlerUtils {
    private static HandlerUtils mHandlerUtils;

    public interface HandlerDispose {
        void handleMessage(Message msg);
    }

    public static synchronized HandlerUtils getInstance() {
        if (mHandlerUtils == null) {
            mHandlerUtils = new HandlerUtils();
        }
        return mHandlerUtils;
    }

    /** A Handler on the main looper that hands each message to dispose. */
    public Handler getUIHandlerCB(final HandlerDispose dispose) {
        // Each call builds a new Handler, so messages must be sent to the one returned; dispose
        // runs on the main thread.
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                dispose.handleMessage(msg);
            }
        };
    }
}
