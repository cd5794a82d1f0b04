/*
 * Two shortcuts: the app's external files folder as an absolute path, and its internal files
 * folder.
 */
package com.tt.util;

import android.content.Context;

import java.io.File;

public class AiUtil {
    public static String externalFilesDir(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }
}
